/*
 * Swing dialog that builds a structured report from a form: patient and study summary,
 * institution, document title, subject, completion and verification flags, observer data, findings
 * text and an ordered row of image thumbnails. The caller runs initialize, then loadStudyInfo or
 * loadReport. On save, fillReportFromForm copies the form into an ImagingReport and an SrExporter
 * thread sends it. That exporter and the template query, retrieve, store and delete threads report
 * back through reportProgress and reportFailure. The findings editor is one of three widgets
 * chosen by the reporting skin setting; getReportText, setReportText, selectTextStart and
 * focusEditor branch on whichever exists, queueing text and focus for the embedded browser until
 * its page loads. All text placed in the editor passes through resolveSrFields, and while open the
 * dialog listens to the viewer's display manager to warn when the selected image belongs to a
 * different study.
 */
package it.drarivo.imageviewer.frames;

import app.viewer.AppState;
import app.viewer.BrowserConfig;
import app.viewer.BrowserEngineManager;
import app.viewer.ClientActionNotifier;
import app.viewer.ClientSettings;
import app.viewer.ConceptCode;
import app.viewer.ContentItem;
import app.viewer.DateValue;
import app.viewer.DicomElement;
import app.viewer.DicomImage;
import app.viewer.DicomObject;
import app.viewer.DicomRecord;
import app.viewer.SeriesNode;
import app.viewer.HttpFetch;
import app.viewer.ImageContentItem;
import app.viewer.ImagingReport;
import app.viewer.Messages;
import app.viewer.ObjectUtil;
import app.viewer.PersonNameValue;
import app.viewer.Series;
import app.viewer.Settings;
import app.viewer.SrExporter;
import app.viewer.SrTemplate;
import app.viewer.SrTemplateRetrieverThread;
import app.viewer.SrTemplateStorerThread;
import app.viewer.SrTemplatesQuerierThread;
import app.viewer.Study;
import app.viewer.Study2;
import app.viewer.TabbedBrowserPanel;
import app.viewer.UidElement;
import app.viewer.SwingUtils;
import app.viewer.VerificationInfo;
import app.viewer.ViewerFrame;
import app.viewer.ViewerSettings;
import app.viewer.WebBrowserPanel;

import com.kitfox.svg.app.beans.SVGIcon;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.internal.TextAreaElementImpl;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.DisplayListener2;
import it.drarivo.imageviewer.display.ImageDisplayListener;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.MoviePlayer;
import it.drarivo.imageviewer.display.MultiImagePanel;
import it.drarivo.imageviewer.listeners.MessageListener;
import it.drarivo.imageviewer.widgets.ThumbnailPanel;
import it.drarivo.imageviewer.widgets.ToolItemListener;
import it.drarivo.medicalcore.metadata.MetadataMap;
import it.drarivo.medicalcore.metadata.NLMetadatum;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoManager;

/**
 * Dialog for creating or editing a structured report.
 */
public class CreateEditSRDialog extends JDialog implements ImageDisplayListener, DisplayListener2,
       MessageListener, ToolItemListener, ActionListener, ComponentListener,
       WindowListener
{
    // Constants.
    /** Width presets. */
    public static final int[] widthPresets =
    {
        1024, 1024, 1280, 1600, 1900, 2300
    };
    
    /** Height presets. */
    public static final int[] heightPresets =
    {
        720, 720, 800, 950, 1050, 1400
    };

    // Whether a confirmation is asked before saving.
    private static boolean warningOnSaveEnabled = true;

    // Members.
    private ImageViewer viewer = null;         // current viewer instance.
    /**
     * Parent frame of the dialog; it is also handed to every background task and client notifier
     * this dialog starts.
     */
    private ViewerFrame owner = null;          // owner viewer.
    /**
     * Must be set through setLinkedWindow before display events arrive, because updateStudyWarning
     * calls linkedWindow.isViewerActive without a null check.
     */
    private ViewerFrame linkedWindow = null;   // linked image panel window.
    /**
     * True while warningLabel shows the different-study message; updateStudyWarning compares it
     * with the current study match so the label is redrawn when the state flips, plus the
     * null-study cases traced there.
     */
    private boolean diffStudyWarningShown = false;
    /**
     * Image panel this dialog currently listens to; removeViewerListeners detaches from it.
     */
    private ImageDisplayPanel listenedPanel = null;

    /**
     * Report header values that loadStudyInfo or loadReport fill and fillReportFromForm writes
     * into the report; they start empty and are kept as plain strings.
     */
    protected String authorName = "";
    protected String authorOrganization = "";
    /**
     * Written into the report through setAccessionNumber; no method in this class changes it.
     */
    protected String specificCharacterSet = "ISO_IR 192"; // UTF-8.
    protected String patientName = "";
    protected String patientId = "";
    protected String patientIdIssuer = "";
    protected String patientBirthDate = "";
    protected String patientSex = "";
    /**
     * Study identity used for the report and for the same-study checks in updateStudyWarning,
     * resolveSrFields and addCurrentImageLink.
     */
    protected String studyInstanceUid = "";
    protected String studyDate = "";
    protected String studyTime = "";
    protected String studyDescription = "";
    protected String referringPhysician = "";
    protected String studyId = "";
    protected String examinedBodyPart = "";
    protected String institutionName = "";
    protected String reportLanguage = "";
    /**
     * Written through setSourceName; loadReport replaces this default with the loaded report's
     * getSourceName value.
     */
    protected String seriesDescription = "Structured Reports Series";
    /**
     * Limit passed to the report through setMaxSize; setMaxTransferSize or loadReport can replace
     * the default of 30000000 at any time before save.
     */
    protected int maxTransferSize = 30000000;
    protected String storageLocation = "";
    protected String storageDescription = "";
    /**
     * Value handed to setNestingLevel on save; loadReport sets it one above the loaded report's
     * nesting level.
     */
    protected int instanceNumber = 1;
    
    /**
     * Image references in display order; each entry has one ThumbnailPanel at the same index in
     * imageLinksPanel, and the add, remove and move handlers always change both together to keep
     * that pairing.
     */
    protected ArrayList<ImageContentItem> imageReferences = new ArrayList<ImageContentItem>();
    /**
     * Set only by loadReport; when editingExistingReport is true, fillReportFromForm writes these
     * two into private fields 3 and 4 instead of the fresh content id.
     */
    private String originalSeriesUid = "";
    private String originalInstanceUid = "";
    /**
     * Turns true in loadReport and is never reset here; it stops refreshTemplateCombo from
     * applying the default template and chooses the cancel prompt wording in confirmCancel.
     */
    private boolean editingExistingReport = false;
    
    /**
     * Mirrors the last setVisible state so beginSrView and endSrView are each called once per show
     * and hide transition, and so dispose can end the view when the dialog is still shown.
     */
    private boolean dialogVisible = false;
    
    /**
     * Background task handles; each is created by the method that starts the task and read back in
     * reportFailure to check success and fetch results. storeTask serves both template store and
     * delete.
     */
    private SrTemplatesQuerierThread queryTask = null;
    private SrTemplateRetrieverThread retrieveTask = null;
    private SrTemplateStorerThread storeTask = null;
    /**
     * Checked in reportFailure with isExportSuccess to decide whether to close the dialog, then
     * cleared.
     */
    private SrExporter exportTask = null;
    
    // Cached icons.
    private static boolean iconsLoaded = false;
    /**
     * Static, so all dialog instances share one load of each icon; initialize loads them once,
     * guarded by iconsLoaded, before initComponents puts them on the buttons.
     */
    private static SVGIcon deleteIcon = null; // for Delete button.
    private static SVGIcon markDefaultIcon = null; // for Mark as Default button.
    private static SVGIcon clearDefaultIcon = null; // for Clear Default button.
    private static SVGIcon addIcon = null; // for Add Link button.
    private static SVGIcon removeAllIcon = null; // for Remove All button.

    
    /**
     * Ctor.
     */
    public CreateEditSRDialog(ImageViewer viewer, ViewerFrame owner, boolean modal)
    {
        // Parents the dialog to the owner's window and opens it on the owner's screen
        // configuration; the empty title is replaced in initComponents.
        super(owner.getWindow(), "", modal, owner.getGraphicsConfiguration());
        // Used for the bookmark manager begin and end calls, the screen list and the tasks and
        // notifiers started here.
        this.viewer = viewer;
        this.owner = owner;
    }
    
    /**
     * Removes image panel listeners and back-references.
     */
    private void removeViewerListeners()
    {
        // Listeners are always detached, matching initialize, which always registers them.
        {
            // Goes through ImageViewer.getInstance, as initialize does when it registers, so the
            // same display manager drops this listener.
            ImageViewer.getInstance().getDisplayManager().removeListener(this);

            // If there is a linked window, removes the listener from it too.
            if (ImageViewer.getInstance().getDisplayManager().getLinkedManager() != null)
                ImageViewer.getInstance().getDisplayManager().getLinkedManager().removeListener(this);

            // Detaches from the image panel selected last.
            if (listenedPanel != null)
                listenedPanel.removeListener(this);
            // Cleared so the dialog keeps no reference to the last panel after dispose.
            listenedPanel = null;
        }
    }
    
    // Asynchronously creates the engine. When the engine is created, calls createWebBrowser
    // on the event thread.
    private void prepareWebBrowserEngine()
    {
        /*
         * Keeps a link to the dialog containing the text
         * area widget (i.e. this). The engine is created
         * asynchronously, so it makes sense to keep
         * the listener's instance.
         */
        final EnginePreparationListener listener = new EnginePreparationListener(this);

        /*
         * Creates the engine using a new thread (i.e. a new asynchronous task)
         * since the initial call can take some seconds.
         */
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                // This is an asynchronous call: when the engine is created
                // the listener's methods will be invoked.
                BrowserEngineManager.getInstance().initEngine(listener);
            }
        };

        // Prepare a thread to execute the above Runnable.
        Thread t = new Thread(r, "WebBrowserEnginePreparation");
        t.setPriority(Thread.NORM_PRIORITY);
        // Starts the preparation thread and returns at once; editorPanel stays empty until
        // createWebBrowser adds the browser view.
        t.start();
    }
    
    /**
     * Package-private and final: builds the browser view for the findings editor once the engine
     * exists and adds it to editorPanel. It must run after initComponents, since editorPanel is
     * created there. browserReady turns true only when every step succeeded; any failure is
     * printed and it stays false.
     */
    final void createWebBrowser()
    {
        try
        {
            // Reads the editor page bundled next to this class as one string; if the resource is
            // absent, getResource returns null and the catch below absorbs the resulting
            // exception.
            String html = HttpFetch.fetchString(this.getClass().getResource("/it/drarivo/imageviewer/frames/CreateEditSRDialogTextArea.html").toString());
            // Encodes the page as UTF-8 bytes and then Base64 so it can be embedded in a data URL
            // and loaded without a server; the charset named in the URL prefix matches the UTF-8
            // bytes encoded here.
            String base64 = Base64.getEncoder().encodeToString(html.getBytes("UTF-8"));
            String base64Url = "data:text/html;charset=utf-8;base64," + base64;
            
            // Browser configuration for the editor page.
            BrowserConfig browserCfg = new BrowserConfig();
            // Context menu, popups and navigation bar are turned off so the view behaves as a
            // plain text editor.
            browserCfg.setContextMenuEnabled(false);
            browserCfg.setPopupsEnabled(false);
            browserCfg.setNavigationBarVisible(false);
            browserCfg.setGlassPaneEnabled(true);
            browserCfg.setStartUrl(base64Url);
            // Called once the engine is ready.
            
            browserPanel = BrowserEngineManager.getInstance().createView(owner, null, browserCfg);
            // The editor lives in the first tab; every later script call goes through this tab's
            // main frame.
            mainBrowser = browserPanel.getTab(0);

            // The load handler is registered before the panel is added, so styling and any pending
            // text or focus are applied once the page is ready.
            mainBrowser.getBrowser().navigation().on(LoadFinished.class, ev ->
            {
                // Applies the editor style once the page is loaded.
                onEditorPageLoaded(mainBrowser.getBrowser(), ev);
            });

            // Adds the browser panel to the editor panel.
            editorPanel.add(browserPanel, BorderLayout.CENTER);
            
            // Set last, only after the view was created and added to the panel.
            browserReady = true;
        }
        catch (Throwable t)
        {
            // Errors are printed and not rethrown, so the dialog opens even without a working
            // browser editor.
            t.printStackTrace();
        }
    }
    
    /*
     * Prepares the appropriate text area widget.
     */
    private void createTextEditor()
    {
        // Creates a scrolled undoable text area if the Swing editor is configured.
        if (ViewerSettings.getInstance().getReportingSkin().equalsIgnoreCase("swing"))
        {
            // Swing branch: a word-wrapping JTextArea in a scroll pane with undo, redo and a
            // localized popup menu.
            textScrollPane = new JScrollPane();
            textArea = new JTextArea();
            // The column count only sets a minimum preferred width; editorPanel's BorderLayout
            // stretches the area to fill the centre.
            textArea.setColumns(20);
            // Wrapping at word boundaries keeps long findings lines visible without horizontal
            // scrolling.
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            textScrollPane.setViewportView(textArea);
            // Handles undo/redo events based on a UndoManager object.
            final UndoManager undoManager = new UndoManager();
            // The undo manager records every document edit; the two actions below undo or redo one
            // step each.
            textArea.getDocument().addUndoableEditListener(undoManager);
            // It includes two Actions that will be added to some menu items.
            this.undoAction = new AbstractAction(Messages.getPrimaryLogger().getString("action.undo.name"))
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    // Undo runs only when possible, so the shortcut with nothing to undo does
                    // nothing; both actions are then re-enabled from the manager's new state.
                    if (undoManager.canUndo()) undoManager.undo();
                    undoAction.setEnabled(undoManager.canUndo());
                    redoAction.setEnabled(undoManager.canRedo());
                }
            };
            this.redoAction = new AbstractAction(Messages.getPrimaryLogger().getString("action.redo.name"))
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    // Same pattern as undo: redo one step if possible, then refresh both enabled
                    // states.
                    if (undoManager.canRedo()) undoManager.redo();
                    undoAction.setEnabled(undoManager.canUndo());
                    redoAction.setEnabled(undoManager.canRedo());
                }
            };
            // Both start disabled, since a new undo manager has recorded no edits yet.
            this.undoAction.setEnabled(undoManager.canUndo());
            this.redoAction.setEnabled(undoManager.canRedo());
            // Keeps the actions' state in sync with the undo manager.
            textArea.getDocument().addUndoableEditListener(new UndoableEditListener()
            {
                @Override
                public void undoableEditHappened(final UndoableEditEvent e)
                {
                    // Refreshes the two menu items each time the document reports an edit.
                    undoAction.setEnabled(undoManager.canUndo());
                    redoAction.setEnabled(undoManager.canRedo());
                }
            });
            // Sets shortcuts binding the undo/redo event handlers.
            textArea.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "Undo");
            // Ctrl+Z and Ctrl+Y are bound in the focused input map to the names registered in the
            // action map just below; the names must match exactly.
            textArea.getInputMap().put(KeyStroke.getKeyStroke("control Y"), "Redo");
            textArea.getActionMap().put("Undo", undoAction);
            textArea.getActionMap().put("Redo", redoAction);

            // The popup menu added to the text area contains some default items
            // and the undo/redo menu items.
            final Action selectLine = textArea.getActionMap().get("select-line");
            // Reuses the text area's built-in editing actions and only gives them localized
            // captions, so the popup items run the standard select, cut, copy and paste behaviour.
            selectLine.putValue(Action.NAME, Messages.getPrimaryLogger().getString("text.selectLine"));
            final Action selectAll = textArea.getActionMap().get("select-all");
            selectAll.putValue(Action.NAME, Messages.getPrimaryLogger().getString("text.selectAll"));
            final Action cut = textArea.getActionMap().get("cut-to-clipboard");
            cut.putValue(Action.NAME, Messages.getPrimaryLogger().getString("text.cut"));
            final Action copy = textArea.getActionMap().get("copy-to-clipboard");
            copy.putValue(Action.NAME, Messages.getPrimaryLogger().getString("text.copy"));
            final Action paste = textArea.getActionMap().get("paste-from-clipboard");
            paste.putValue(Action.NAME, Messages.getPrimaryLogger().getString("text.paste"));
            // Popup order: selection items, separator, clipboard items, separator, undo and redo.
            final JPopupMenu popup = new JPopupMenu();
            popup.add(selectLine);
            popup.add(selectAll);
            popup.addSeparator();
            popup.add(cut);
            popup.add(copy);
            popup.add(paste);
            popup.addSeparator();
            popup.add(undoAction);
            popup.add(redoAction);
            // setComponentPopupMenu lets Swing show the menu on the platform's popup trigger
            // without a mouse listener.
            textArea.setComponentPopupMenu(popup);

            // Add the edit panel.
            editorPanel.add(textScrollPane, BorderLayout.CENTER);
        }
        else
        if (ViewerSettings.getInstance().getReportingSkin().equalsIgnoreCase("embeddedBrowser"))
        {
            // Prepares the embedded web browser editor asynchronously.
            prepareWebBrowserEngine();
        }
        else
        {
            // Used only to get the default text area colors.
            JTextArea dummyForUtilityMethods = new JTextArea(" ");
            
            // Use java.awt.TextArea 
            fallbackTextArea = new TextArea("", 10, 80, TextArea.SCROLLBARS_VERTICAL_ONLY);
            // AWT branch: a heavyweight TextArea with only a vertical scroll bar and no undo
            // support in this class.
            fallbackTextArea.setCursor(new Cursor(Cursor.TEXT_CURSOR));
            // Copies background and foreground from a throwaway JTextArea so the AWT widget shows
            // the Swing look and feel colours.
            fallbackTextArea.setBackground(dummyForUtilityMethods.getBackground());
            fallbackTextArea.setForeground(dummyForUtilityMethods.getForeground());
            
            // Add the edit panel.
            editorPanel.add(fallbackTextArea, BorderLayout.CENTER);
        }
    }

    // Called when the browser finishes loading: applies the style and
    // executes the pending commands.
    private void onEditorPageLoaded(Browser browser, LoadFinished e)
    {
        // invoke on event-dispatch thread
        SwingUtilities.invokeLater(() ->
        {
            // Runs only when the main frame is present; setReportText, selectTextStart and
            // focusEditor use the same guard before touching the page.
            Optional<Frame> _mainFrameOpt = mainBrowser.getBrowser().mainFrame();
            if (_mainFrameOpt.get() != null)
            {
                Frame _mainFrame = (Frame) _mainFrameOpt.get();
               
                // Uses a dummy text area to get the default colors.
                JTextArea java2swingDummy = new JTextArea(" ");
                
                // Converts the Swing default colour to CSS hex, two uppercase digits per channel;
                // for example Color(255, 255, 255) becomes "#FFFFFF".
                String bgColor = String.format("#%02X%02X%02X", 
                            java2swingDummy.getBackground().getRed(), 
                            java2swingDummy.getBackground().getGreen(), 
                            java2swingDummy.getBackground().getBlue());

                String fgColor = String.format("#%02X%02X%02X", 
                            java2swingDummy.getForeground().getRed(), 
                            java2swingDummy.getForeground().getGreen(), 
                            java2swingDummy.getForeground().getBlue());
                
                // Sets a default style.
                _mainFrame.executeJavaScript("document.getElementById('reportingTextAreaId').style.backgroundColor='" + 
                                                  bgColor + "'");
                
                // Each style property is set with its own script call on the element with id
                // reportingTextAreaId, which the bundled page must contain.
                _mainFrame.executeJavaScript("document.getElementById('reportingTextAreaId').style.color='" + 
                                                  fgColor + "'");
                
                
                // Sets a default editable text font size.
                final String fontSizeValues[] =
                {
                    "x-small", "small", "medium", "large", "x-large", "xx-large"
                };
                // SwingUtils.getFontSizeIndex must return 0 to 5, the bounds of fontSizeValues; index
                // 2 gives "medium".
                _mainFrame.executeJavaScript("document.getElementById('reportingTextAreaId').style.fontSize='" + 
                                                  fontSizeValues[SwingUtils.getFontSizeIndex()] + "'");
                
                // This handles pending scheduled commands for the embedded
                // web browser (pendingText is set by setReportText, pendingFocus
                // is set by selectTextStart and focusEditor).
                if (pendingText != null)
                {
                    // Looks the element up to learn whether the page really contains the textarea
                    // before writing the queued text.
                    TextAreaElementImpl textArea = (TextAreaElementImpl)_mainFrame.
                        executeJavaScript("document.getElementById('reportingTextAreaId')");
                    
                    // If the element is not found, pendingText stays set, so a later load can
                    // still apply it.
                    if (textArea != null)
                    {
                        // Sets the value into the widget.
                        textArea.value(pendingText);
                        
                        // Clear any selection.
                        _mainFrame.executeJavaScript("document.getElementById('reportingTextAreaId').setSelectionRange(0, 0)");
                        // Caret at position 0, then blur and focus again, so the new text shows
                        // from its start with the caret at the beginning.
                        _mainFrame.executeJavaScript("document.getElementById('reportingTextAreaId').blur()");
                        _mainFrame.executeJavaScript("document.getElementById('reportingTextAreaId').focus()");
                        // Cleared only after the value was written; a null pendingText tells later
                        // loads there is nothing to apply.
                        pendingText = null;
                    }
                }
                
                // Focus requests made before the page loaded are honoured here, after any queued
                // text has been placed.
                if (pendingFocus)
                {
                    TextAreaElementImpl textArea = (TextAreaElementImpl)_mainFrame.
                        executeJavaScript("document.getElementById('reportingTextAreaId')");
                    
                    if (textArea != null)
                    {
                        // Focuses the Swing view hosting the page first, then the textarea inside
                        // it, since typed keys must reach both.
                        mainBrowser.getView().requestFocus();
                        // Explicitly requests the JavaScript focus for the textarea item.
                        textArea.focus();
                        // This prevents further requests.
                        pendingFocus = false;
                    }
                }     
            }
        });
        
    }
    
    // Returns the report text from the active editor widget.
    private String getReportText()
    {
        // Returns the text of the first editor that exists, in the order Swing, AWT, browser;
        // createTextEditor makes only one of them per call.
        if (textArea != null)
            return textArea.getText();
        
        if (fallbackTextArea != null)
            return fallbackTextArea.getText();
        
        if (mainBrowser != null)
        {
            // For the browser editor the textarea value is read by script; an absent frame or
            // value falls through to the empty string.
            Optional<Frame> _mainFrameOpt = mainBrowser.getBrowser().mainFrame();
            if (_mainFrameOpt.get() != null)
            {
                Frame _mainFrame = (Frame) _mainFrameOpt.get();
                Object textObj = _mainFrame.executeJavaScript("document.getElementById('reportingTextAreaId').value");
                if (textObj != null)
                    return (String) textObj;
            }
        }
        
        // Empty string when no editor exists yet, for example while the browser engine is still
        // starting, so callers never get null.
        return "";
    }
    
    // Sets a selection and focus at document's start.
    private void selectTextStart()
    {
        // Swing and AWT editors get the caret and focus at once; the browser editor may not exist
        // yet, so that branch queues the request in pendingFocus.
        if (textArea != null)
        {
            textArea.select(0, 0);
            textArea.requestFocusInWindow();
        }
        else
        if (fallbackTextArea != null)
        {
            fallbackTextArea.select(0, 0);
            fallbackTextArea.requestFocusInWindow();
        }
        else
        if (ViewerSettings.getInstance().getReportingSkin().equalsIgnoreCase("embeddedBrowser"))
        {
            // Set before trying, so if the page has not loaded the request survives until
            // onEditorPageLoaded.
            pendingFocus = true;
            
            // If the browser is created, then the command has to be executed immediately.
            if (mainBrowser != null)
            {
                Optional<Frame> _mainFrameOpt = mainBrowser.getBrowser().mainFrame();
                if (_mainFrameOpt.get() != null)
                {
                    // The element lookup doubles as a readiness check: a null result leaves
                    // pendingFocus set for the page load.
                    TextAreaElementImpl textArea = (TextAreaElementImpl)_mainFrameOpt.get().
                                    executeJavaScript("document.getElementById('reportingTextAreaId')");
                    
                    if (textArea != null)
                    {
                        mainBrowser.getView().requestFocus();
                        // Explicitly requests the JavaScript focus for the textarea item.
                        textArea.focus();
                        // This prevents further requests.
                        pendingFocus = false;
                    }
                }
            }            
        }
    }
    
    // Sets the report text, after expanding the SR fields.
    private void setReportText(String text)
    {
        // Every text placed in the editor, from a template or from a loaded report, first has its
        // SRFIELD_ placeholders expanded.
        String myText = resolveSrFields(text);
        
        // Same editor order as getReportText: Swing, then AWT, then the browser.
        if (textArea != null)
            textArea.setText(myText);
        else if (fallbackTextArea != null)
            fallbackTextArea.setText(myText);
        else if (ViewerSettings.getInstance().getReportingSkin().equalsIgnoreCase("embeddedBrowser"))
        {
            // Sets the pending command in any case: if the browser is not created,
            // then the command to set the value will be executed later.
            pendingText = myText;
            
            // If the browser is created, then the command has to be executed immediately.
            if (mainBrowser != null)
            {
                Optional<Frame> _mainFrameOpt = mainBrowser.getBrowser().mainFrame();
                if (_mainFrameOpt.get() != null)
                {
                    Frame _mainFrame = (Frame) _mainFrameOpt.get();
                    
                    TextAreaElementImpl textArea = (TextAreaElementImpl)_mainFrame.
                                                                 executeJavaScript("document.getElementById('reportingTextAreaId')");
                    // Writes immediately when the page is ready; otherwise pendingText remains for
                    // onEditorPageLoaded.
                    if (textArea != null)
                    {
                        // Sets the value into the widget.
                        textArea.value(myText);
                        
                        // Clear any selection.
                        _mainFrame.executeJavaScript("document.getElementById('reportingTextAreaId').setSelectionRange(0, 0)");

                        _mainFrame.executeJavaScript("document.getElementById('reportingTextAreaId').blur()");
                        _mainFrame.executeJavaScript("document.getElementById('reportingTextAreaId').focus()");
                
                        // This prevents further requests.
                        pendingText = null;
                    }
                }
            }
            
        }
    }
    
    // Sets focus.
    private void focusEditor()
    {
        // Unlike selectTextStart, this leaves the caret where it is and uses requestFocus rather
        // than requestFocusInWindow.
        if (textArea != null)
            textArea.requestFocus();
        else
        if (fallbackTextArea != null)
            fallbackTextArea.requestFocus();
        else
        if (ViewerSettings.getInstance().getReportingSkin().equalsIgnoreCase("embeddedBrowser"))
        {
            // Queues the focus request exactly like selectTextStart for a browser page that has
            // not loaded yet.
            pendingFocus = true;
            
            // If the browser is created, then the command has to be executed immediately.
            if (mainBrowser != null)
            {
                Optional<Frame> _mainFrameOpt = mainBrowser.getBrowser().mainFrame();
                if (_mainFrameOpt.get() != null)
                {
                    TextAreaElementImpl textArea = (TextAreaElementImpl)_mainFrameOpt.get().
                                    executeJavaScript("document.getElementById('reportingTextAreaId')");
                    
                    if (textArea != null)
                    {
                        mainBrowser.getView().requestFocus();
                        // Explicitly requests the JavaScript focus for the textarea item.
                        textArea.focus();
                        // This prevents further requests.
                        pendingFocus = false;
                    }
                }
            }
        }
    }
    
    /**
     * Enables or disables the confirmation asked before saving the report.
     */
    public static void setWarningOnSave(boolean enabled)
    {
        // Static, so the setting applies to every dialog instance, including one already open,
        // since onSave reads it on each click.
        warningOnSaveEnabled = enabled;
    }
    
    /**
     * Whether a confirmation is asked before saving the report.
     */
    public static boolean isWarningOnSave()
    {
        return warningOnSaveEnabled;
    }

    public void setLinkedWindow(ViewerFrame window)
    {
        // Must be called before the dialog receives display events; updateStudyWarning
        // dereferences this window without a null check.
        linkedWindow = window;
    }
    
    /**
     * Initializes the frame.
     * May throw initialization exceptions.
     */
    public void initialize()
    {
        // Preloads the svg icons.
        if (!iconsLoaded)
        {
            // Loads each SVG icon once and gives it a square preferred size equal to the shared
            // button size, so all icon buttons match; a button size of 24 gives 24 by 24 icons.
            deleteIcon = SwingUtils.loadSvgIcon("Delete.svg");
            deleteIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
            // Sets default button icons.
            markDefaultIcon = SwingUtils.loadSvgIcon("MarkAsDef.svg");
            markDefaultIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
            clearDefaultIcon = SwingUtils.loadSvgIcon("ClearDef.svg");
            clearDefaultIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
            // Sets edit buttons.
            addIcon = SwingUtils.loadSvgIcon("Add.svg");
            addIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
            removeAllIcon = SwingUtils.loadSvgIcon("RemoveAll.svg");
            removeAllIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));

            // Set only after all five loads succeed; if one throws, the next initialize tries them
            // all again. Loading comes before initComponents because that method assigns these
            // static icons to the buttons, which would otherwise start with null icons.
            iconsLoaded = true;
        }        
        
        // Initializes.
        initComponents();

        // Sets dialog-blocking layer upon this container.
        SwingUtils.wrapWithWaitLayer(this);
        
        // Prepares the text editor widget from the settings.
        createTextEditor();
        
        // Inits institutions using the Settings data.
        populateInstitutionCombo();
        
        // Initializes the template combo list.
        refreshTemplateCombo();
        
        // Sets by default the observer fields disabled.
        setObserverFieldsEnabled(false);
        
        // Enables verification group consistently with the settings.
        setVerificationEnabled(ViewerSettings.getInstance().enableMarkAsVerified);
        
        // Preferred and actual size both come from the stored dialog size, so the dialog opens at
        // the size it last had in this session.
        setPreferredSize(ClientSettings.getInstance().getCreateEditSRDlgSize());
        setSize(ClientSettings.getInstance().getCreateEditSRDlgSize());
        
        // Resize event must update the stored preferred dimension.
        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void  componentResized(ComponentEvent e)
            {
                Dimension newSize = CreateEditSRDialog.this.getSize();
                // Updates the stored Dimension in place rather than replacing it, so the next read
                // of getCreateEditSRDlgSize returns the new size.
                ClientSettings.getInstance().getCreateEditSRDlgSize().setSize(newSize);
            }
        });
        
        // Centers frame.
        SwingUtils.centerDialog(this);
        
        // Queries the SR templates if a templates service is configured.
        if (Settings.getInstance().themeName.length() > 0)
            startTemplateQuery();
        
        // Adds our image listener to the viewer.
        ImageViewer.getInstance().getDisplayManager().addListener(this);

        // If there is a linked image viewing panel, add the same listener.
        if (ImageViewer.getInstance().getDisplayManager().getLinkedManager() != null)
            ImageViewer.getInstance().getDisplayManager().getLinkedManager().addListener(this);
    }
    
    /*
     * Notifies the user when the upper panel is going to contain a different study.
     */
    private void updateStudyWarning()
    {
        // Starts as null, meaning no study is known for the linked window; the comparison below is
        // null-safe.
        String studyUid = null;
        
        // Reads the selected image only when the linked window has an active viewer and an image
        // panel; otherwise the study stays unknown.
        if (linkedWindow.isViewerActive() && linkedWindow.getImagePanel() != null)
        {
            DicomImage slot = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
            if (slot != null)
                studyUid = slot.getDataset().getStudyUidCached();
        }
        
        // Acts on three cases: studies differ and no warning is shown; studies match but a warning
        // is shown; no study is known and a warning is shown. With report study 1.2 and selected
        // 1.3 the first case fires and the warning appears; selecting 1.2 again fires the second
        // and clears it. With no known study and no warning the first case also fires, since null
        // differs from 1.2, and the label is redrawn empty.
        if ((!ObjectUtil.equalsNullSafe(studyInstanceUid, studyUid) &&
                !diffStudyWarningShown) ||
            (ObjectUtil.equalsNullSafe(studyInstanceUid, studyUid) &&
                diffStudyWarningShown) ||
            (studyUid == null &&
                diffStudyWarningShown))
        {
            // Warn that the the viewer is now displaying a different study.
            String warningString = "";
            // A null icon removes any previous icon from the label.
            SVGIcon warningIcon = null;
            
            // Text and icon are set only for a known, different study; every other path through
            // here clears the flag and blanks the label.
            if (studyUid != null && !ObjectUtil.equalsNullSafe(studyInstanceUid, studyUid))
            {
                diffStudyWarningShown = true;
                warningString = Messages.getPrimaryLogger().getString("warn.selStudyDiffRepStudy.msg");
                
                // The warning icon is sized to the toolbar size so the label height stays
                // consistent with other icons.
                warningIcon = SwingUtils.loadSvgIcon("WarningISO.svg");
                SwingUtils.resizeSvgIcon(warningIcon, SwingUtils.getToolbarSize());
            }
            else
                diffStudyWarningShown = false;

            // Final copies for the Runnable, which may run later on the event thread.
            final String msg = warningString;
            final SVGIcon icon = warningIcon;
            
            // Label and layout changes are made on the event thread whichever thread delivered the
            // display event.
            SwingUtils.runOnEventThread(new Runnable()
            {
                @Override
                public void run()
                {
                    warningLabel.setText(msg);
                    warningLabel.setIcon(icon);
                    
                    // pack refits the dialog to the label text, which can change its height.
                    pack();
                    revalidate();
                    repaint();
                }
            }, false);
        }
    }


    
    /**
     * Shows/hides the dialog.
     */
    @Override
    public void setVisible(boolean state)
    {
        // Acts only on real transitions, so a repeated setVisible(true) does not begin the SR view
        // twice.
        if (state == true && !dialogVisible)
        {
            // Notifies the viewer that the dialog is being shown.
            if (editingExistingReport)
                viewer.getBookmarkManager().beginSrView();
            else
                viewer.getBookmarkManager().beginSrView();
        }
        else
        if (state == false && dialogVisible)
        {
            if (editingExistingReport)
                viewer.getBookmarkManager().endSrView();
            else
                viewer.getBookmarkManager().endSrView();
        }
        
        // Updated before super.setVisible, which for a modal dialog blocks until the dialog is
        // hidden; the flag must already be true by then so dispose or a later hide sees the dialog
        // as open.
        dialogVisible = state;
        
        // Allows the super to do its stuff.
        super.setVisible(state);
        
        // Toggles always-on-top on and off to raise the dialog above other windows and take focus
        // without leaving it pinned on top.
        if (state)
        {
            // Brings the dialog to front and requests the focus.
            setAlwaysOnTop(true);
            toFront();
            requestFocus();
            setAlwaysOnTop(false);
        }
    }
    
    /**
     * Closes the dialog freeing resources.
     */
    @Override
    public void dispose()
    {
        // Restores immediately, to prevent a possible freezing.
        if (dialogVisible == true)
        {
            // Ends the SR view when dispose is called while still shown, keeping begin and end
            // balanced; a setVisible(false) before dispose has already ended it and cleared the
            // flag.
            if (editingExistingReport)
                viewer.getBookmarkManager().endSrView();
            else
                viewer.getBookmarkManager().endSrView();
            
            dialogVisible = false;            
        }
                
        // Restores the focusable state of the viewer frames.
        if (!viewer.embedded || ViewerSettings.getInstance().detachedScreens)
        {
            // Undoes onDialogShown, which made the viewer frames unfocusable under the same
            // condition, so the frames regain focus exactly when they lost it.
            ArrayList windows = viewer.getScreens();
            
            for (int i = 0; i < windows.size(); i++)
            {
                java.awt.Frame wnd = ((ViewerFrame) windows.get(i)).getWindow();
                if (wnd != null)
                    wnd.setFocusableWindowState(true);
            }
        }
        
        // Releases the browser panel, if it is active.
        if (browserPanel != null)
        {
            // Releases the editor tab, then shuts the shared engine only when no other browser
            // views remain open.
            browserPanel.releaseTabs();
            
            if (!BrowserEngineManager.getInstance().hasOpenBrowsers())
                BrowserEngineManager.getInstance().closeEngine();
        }

        // Removes external references.
        removeViewerListeners();
        
        // Destroys the GUI.
        super.dispose();
    }

    /**
     * fillReportFromForm reads this value at save time, so calling this any time before save takes
     * effect.
     */
    public void setMaxTransferSize(int maxSize)
    {
        maxTransferSize = maxSize;
    }

    /**
     * Written through setNestingLevel at save time; loadReport overwrites it with the loaded level
     * plus one.
     */
    public void setInstanceNumber(int number)
    {
        instanceNumber = number;
    }

    /**
     * Start notification from background tasks, keyed by the task name in message; unknown names
     * are ignored. Each branch first tells the bookmark manager a task is running, then disables
     * the buttons through setButtonsEnabled.
     */
    @Override
    public void reportProgress(String message)
    {
        // Export start disables the buttons with invokeLater and does not wait, unlike the
        // template branches below.
        if (message.equals("SR_EXPORTER_THREAD"))
        {
            // Sets button panel disabled.
            viewer.getBookmarkManager().beginVerifyThread();
            
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    setButtonsEnabled(false);
                }
            });
        }
        else
        if (message.equals("SR_TEMPLATES_QUERIER"))
        {
            // Before messing with gui, sends the async command to lock the gui.
            viewer.getBookmarkManager().beginSrQuery();
            
            try
            {
                // invokeAndWait blocks the reporting thread until the buttons are disabled; it
                // cannot be called from the event thread, so these reports are expected from
                // worker threads. Exceptions from the wait are ignored.
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onQueryStarted();
                    }
                });
            }
            catch (Exception e)
            {}
            
        }
        else
        if (message.equals("SR_TEMPLATE_RETRIEVER"))
        {
            // Before messing with gui, sends the async command to lock the gui.
            viewer.getBookmarkManager().beginSrRetrieverThread();
            
            try
            {
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onRetrieveStarted();
                    }
                });
            }
            catch (Exception e)
            {}
            
        }
        else
        if (message.equals("SR_TEMPLATE_STORER"))
        {
            // Before messing with gui, sends the async command to lock the gui.
            viewer.getBookmarkManager().beginVerifyThread();
            
            try
            {
                // Store and delete both run on the SrTemplateStorerThread held in storeTask; the
                // message name tells which one started.
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onStoreStarted();
                    }
                });
            }
            catch (Exception e)
            {}
            
        }
        else
        if (message.equals("SR_TEMPLATE_DELETER"))
        {
            // Before messing with gui, sends the async command to lock the gui.
            viewer.getBookmarkManager().beginVerifyThread();
            
            try
            {
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onDeleteStarted();
                    }
                });
            }
            catch (Exception e)
            {}
            
        }
    }

    /**
     * End notification for the task named by message; each branch checks the task's own success
     * flag, so this callback handles both outcomes. Each branch releases the bookmark manager lock
     * in a finally block, matching the begin call made in reportProgress even if the GUI update
     * fails.
     */
    @Override
    public void reportFailure(String message)
    {
        if (message.equals("SR_EXPORTER_THREAD"))
        {
            try
            {
                // Sets button panel enabled.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setButtonsEnabled(true);
                    }
                });

                // Closes the dialog only after a successful export; this second invokeLater runs
                // after the one above that re-enabled the buttons, since both go through the same
                // event queue in order. After a failed export the dialog stays open with the
                // user's input.
                if (exportTask != null && exportTask.isExportSuccess())
                {
                    // Closes the dialog once the export succeeded.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            dispose();
                        }
                    });                    
                }
                
                // The success check above runs on this thread before the reference is dropped.
                exportTask = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Sends the async command to unlock the gui.
                viewer.getBookmarkManager().endVerifyThread();
            }
        }
        else
        if (message.equals("SR_TEMPLATES_QUERIER"))
        {
            try
            {
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Enables the GUI on event thread.
                        onQueryFinished();
                        
                        // queryTask is still set here because invokeAndWait finishes this Runnable
                        // before the reference is cleared below.
                        if (queryTask != null && queryTask.isSuccess())
                        {
                            // On success the combo is rebuilt from the query results, which may
                            // also select and apply the default template.
                            refreshTemplateCombo();
                        }
                        else
                        {
                            // On failure the user sees the error message and the combo keeps its
                            // current items.
                            SwingUtils.showInfoDialog(CreateEditSRDialog.this,
                                Messages.getPrimaryLogger().getString("err.dlg.unableToQuerySRTemplates.msg"),
                                Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
                                JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });
            }
            catch (Exception e)
            {}
            finally
            {
                // Sends the async command to unlock the gui.
                viewer.getBookmarkManager().endSrQuery();
            }
            
            // Cleared only after the event-thread work that needed the results has finished.
            queryTask = null;
        }
        else
        if (message.equals("SR_TEMPLATE_RETRIEVER"))
        {
            try
            {
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Enables the GUI on event thread.
                        onRetrieveFinished();
                        
                        if (retrieveTask != null && retrieveTask.isRetrieved())
                        {
                            // A retrieved template is applied to the form through loadTemplate.
                            loadTemplate(retrieveTask.getTemplate());
                        }
                        else
                        {
                            SwingUtils.showInfoDialog(CreateEditSRDialog.this,
                                Messages.getPrimaryLogger().getString("err.dlg.unableToRetrieveSRTemplate.msg"),
                                Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
                                JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });
            }
            catch (Exception e)
            {}
            finally
            {
                // Sends the async command to unlock the gui.
                viewer.getBookmarkManager().endSrRetrieverThread();
            }
            
            retrieveTask = null;
        }
        else
        if (message.equals("SR_TEMPLATE_STORER"))
        {
            try
            {
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Enables the GUI on event thread.
                        onStoreFinished();
                        
                        if (storeTask != null && storeTask.isSuccess())
                        {
                            // Adds the stored template in sorted position and selects it;
                            // addTemplateToCombo first drops an entry with the same name ignoring
                            // case, so an overwrite replaces the old entry. Selection happens with
                            // this dialog's listener detached, so no retrieve or confirmation
                            // follows.
                            addTemplateToCombo(storeTask.getTemplate(), true, true);
                        }
                        else
                        {
                            SwingUtils.showInfoDialog(CreateEditSRDialog.this,
                                     Messages.getPrimaryLogger().getString("err.dlg.unableToStoreSRTemplate.msg"),
                                     Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
                                     JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });
            }
            catch (Exception e)
            {}
            finally
            {
                // Sends the async command to unlock the gui.
                viewer.getBookmarkManager().endVerifyThread();
            }
            
            retrieveTask = null;
        }
        else
        if (message.equals("SR_TEMPLATE_DELETER"))
        {
            try
            {
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Enables the GUI on event thread.
                        onDeleteFinished();
                        
                        // Delete results are read from storeTask, the same field used for store,
                        // since onDeleteTemplate starts the storer thread in mode 1.
                        if (storeTask != null && storeTask.isSuccess())
                        {
                            // The deleted template leaves the combo and the selection is cleared.
                            removeTemplateFromCombo(storeTask.getTemplate());
                        }
                        else
                        {
                            SwingUtils.showInfoDialog(CreateEditSRDialog.this,
                                     Messages.getPrimaryLogger().getString("err.dlg.unableToDeleteSRTemplate.msg"),
                                     Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
                                     JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });
            }
            catch (Exception e)
            {}
            finally
            {
                // Sends the async command to unlock the gui.
                viewer.getBookmarkManager().endVerifyThread();
            }
            
            retrieveTask = null;
        }
    }
    


    /**
     * Listener removal around the change keeps removeItem and setSelectedItem(null) from firing
     * onTemplateSelected, which would otherwise try to apply a template.
     */
    private void removeTemplateFromCombo(SrTemplate template)
    {
        // Removes the event listeners.
        templateCombo.removeActionListener(this);

        // Removes the template and clears the selection.
        templateCombo.removeItem(template);
        templateCombo.setSelectedItem(null);
        
        // Re-adds the listeners.
        templateCombo.addActionListener(this);         
    }
    
    /**
     * Places template in templateCombo: first removes the first entry whose name matches ignoring
     * case, then inserts it before the first entry for which template.compareByName returns a
     * negative value, or appends it. With entries at indexes 0 to 2 where the first negative
     * result comes at index 2, the template lands at index 2 and the old item moves to 3. The
     * action listener is detached throughout, so neither insert nor select triggers
     * onTemplateSelected.
     */
    private void addTemplateToCombo(SrTemplate template, boolean sort, boolean select)
    {
        // Removes the event listeners.
        templateCombo.removeActionListener(this);

        // Removes an existing correspondence, if required.
        for (int i = 0; i < templateCombo.getItemCount(); i++)
        {
            SrTemplate item = (SrTemplate)templateCombo.getItemAt(i);
            if (template.getName().equalsIgnoreCase(item.getName()))
            {
                templateCombo.removeItem(item);
                // Stops after one match, so at most one same-name entry is replaced.
                break;
            }
        }

        boolean added = false;
        
        // Finally adds at the new sort position, and selects it (if required).
        if (sort)
        {
            for (int i = 0; i < templateCombo.getItemCount(); i++)
            {
                SrTemplate item = (SrTemplate)templateCombo.getItemAt(i);
                // The template will be added before the first found
                // item that compares greater than the template.
                if (template.compareByName(item) < 0)
                {
                    templateCombo.insertItemAt(template, i);
                    added = true;
                    break;
                }
            }
        }
        
        // Appends when sorting is off or when no entry compares greater than the template.
        if (!added)
            templateCombo.addItem(template);

        if (select)
            templateCombo.setSelectedItem(template);
        
        // Re-adds the listeners.
        templateCombo.addActionListener(this);         
    }
    
    /**
     * Starts the asynchronous query; its results are read through queryTask by the
     * SR_TEMPLATES_QUERIER branch of reportFailure.
     */
    private void startTemplateQuery()
    {
        queryTask = new SrTemplatesQuerierThread(viewer, owner, this);
        queryTask.setListener(this);
        queryTask.start();
    }
    
    private void populateInstitutionCombo()
    {
        // Rebuilt from scratch, so calling it twice does not duplicate entries; a null or empty
        // token leaves the combo empty.
        institutionCombo.removeAllItems();
        
        if (Settings.getInstance().getToken() != null && !Settings.getInstance().getToken().isEmpty())
        {
            // The regex matches one backslash (four in Java source), so a token North\South gives
            // two entries, North and South, and a token without a backslash gives a single entry.
            String[] values = Settings.getInstance().getToken().split("\\\\");
            for (String value : values)
                institutionCombo.addItem(value);
        }
    }
    
    /*
     * Updates the gui with the templates from a valid query response.
     */
    private void refreshTemplateCombo()
    {
        // Removes the event listeners.
        templateCombo.removeActionListener(this);

        // Clearing happens with the listener detached, so emptying the combo does not fire
        // onTemplateSelected.
        templateCombo.removeAllItems();
        
        // Re-adds the listeners.
        templateCombo.addActionListener(this);         

        // Finds the default template, which will be applied after the loop.
        SrTemplate selectedTemplate = null;
        
        // Without a finished, successful query the combo stays empty, which is what happens when
        // initialize calls this before any query has run.
        if (queryTask != null && queryTask.isSuccess())
        {
            // Each result goes through addTemplateToCombo with sorting, so positions follow
            // compareByName rather than query order.
            for (int i = 0; i < queryTask.getTemplateCount(); i++)
            {
                SrTemplate template = queryTask.getTemplate(i);
                
                // Dont' select here. 
                addTemplateToCombo(template, true, false);
                
                // If not editing an existing report, will seek and apply the default template, if set.
                if (!editingExistingReport && selectedTemplate == null)
                {
                    // The default name is compared case-sensitively with equals, while
                    // addTemplateToCombo matches names ignoring case; the first matching template
                    // wins. No default is applied while editing a loaded report, so its content is
                    // not replaced.
                    if (ViewerSettings.getInstance().selSrTemplateName.length() > 0)
                        if (template.getName().equals(ViewerSettings.getInstance().selSrTemplateName))
                            selectedTemplate = template;
                }
            }
        }

        // Removes the event listeners to carefully select
        // the default element and actively load the template entries. 
        templateCombo.removeActionListener(this);         

        // Applying with retrieveNeeded false skips the overwrite confirmation; the listener is
        // detached so this selection does not also run onTemplateSelected.
        if (selectedTemplate != null)
        {
            templateCombo.setSelectedItem(selectedTemplate);
            applySelectedTemplate(false);
        }
        else
        {
            templateCombo.setSelectedItem(null);            
        }

        // Re-adds the listeners.
        templateCombo.addActionListener(this);         
    }
    
    /**
     * Applies the selected template. With retrieveNeeded true the user is asked before the form is
     * overwritten, and No clears the selection. A template whose content is not loaded yet is
     * fetched by a retriever thread and applied later in reportFailure; a loaded one is applied at
     * once.
     */
    private void applySelectedTemplate(boolean retrieveNeeded)
    {
        // Checks parameters.
        if (templateCombo.getSelectedItem() != null)
        {
            // Asks for confirmation before overwriting the form.
            if (retrieveNeeded)
            {
                // Only an explicit No cancels; any other answer, including closing the prompt,
                // goes on to apply the template.
                int[] response = new int[1];
                
                response[0] = SwingUtils.showYesNoCancelDialog(CreateEditSRDialog.this,
                    Messages.getPrimaryLogger().getString("msg.dlg.confirmApplySRTemplate.msg"),
                    Messages.getPrimaryLogger().getString("msg.dlg.generic.title"),
                    JOptionPane.YES_NO_OPTION);
        
                if (response[0] == JOptionPane.NO_OPTION)
                {
                     // Clearing the selection fires onTemplateSelected again through the attached
                     // listener, but with no selected item applySelectedTemplate returns without
                     // doing anything.
                     templateCombo.setSelectedItem(null);
                     return;
                }
            }
            
            SrTemplate template = (SrTemplate)templateCombo.getSelectedItem();
            // isLoaded separates a name-only entry from the query from one whose content is
            // already present, such as a template just stored from this dialog.
            if (!template.isLoaded())
            {
                retrieveTask = new SrTemplateRetrieverThread(viewer, owner, this);
                retrieveTask.setListener(this);
                retrieveTask.setTemplate(template);
                retrieveTask.start();            
            }
            else
            {
                loadTemplate(template);
            }            
        }
    }
    
    /**
     * Fills the header fields from a study instance for a new report and shows the patient and
     * study summaries. Call after initialize, which creates the labels and fills the institution
     * list that the stored institution is selected from. A null object leaves the form unchanged.
     */
    public void loadStudyInfo(DicomObject obj)
    {
        // Checks parameters.
        if (obj == null)
            return;
        
        authorName = obj.getReferencedUid();
        authorOrganization = obj.getReferencedPath();
        patientName = obj.getPatientNameCached();
        patientId = obj.getPatientIdCached();
        patientIdIssuer = obj.getIssuerOfPatientIdCached();
        patientBirthDate = obj.getPatientBirthCached();
        patientSex = obj.getPatientSexCached();
        studyInstanceUid = obj.getStudyUidCached();
        studyDate = obj.getStudyDateCached();
        studyTime = obj.getStudyTimeCached();
        studyDescription = obj.getStudyDescriptionCached();
        referringPhysician = obj.getReferringPhysicianCached();
        studyId = obj.getStudyIdCached();
        examinedBodyPart = obj.getAccessionNumberCached();
        institutionName = obj.getInstitutionNameRaw();
        String s = "";
        
        // Puts the ID issuer inside the ID brackets when one is known: ID 123 with issuer HOSP
        // shows "[ID = 123 [HOSP]]", without issuer "[ID = 123]"; sex and the formatted birth date
        // follow after commas.
        if (patientIdIssuer != null && patientIdIssuer.length() > 0)
        {
            // Need to add issuing authority.
            s = PersonNameValue.formatPersonName(obj.getPatientNameCached()) + " [ID = " + obj.getPatientIdCached() + " [" + patientIdIssuer + "]], " + obj.getPatientSexCached() + ", " + DateValue.formatDefault(obj.getPatientBirthCached());
        }
        else
            s = PersonNameValue.formatPersonName(obj.getPatientNameCached()) + " [ID = " + obj.getPatientIdCached() + "], " + obj.getPatientSexCached() + ", " + DateValue.formatDefault(obj.getPatientBirthCached());
            
        patientInfoLabel.setText(s);

        // Study line: description, a comma, then the formatted study date.
        studyInfoLabel.setText(obj.getStudyDescriptionCached() + ", " + DateValue.formatDefault(obj.getStudyDateCached()));
        
        // Selects the study's institution; if that leaves nothing selected and the list has
        // entries, the first entry is selected.
        institutionCombo.setSelectedItem(institutionName);
        if (institutionCombo.getSelectedItem() == null && institutionCombo.getItemCount() > 0)
            institutionCombo.setSelectedIndex(0);
        
        // Preset observer data are not editable.
        if (ViewerSettings.getInstance().getReportVerifyingFirstName().length() > 0 ||
            ViewerSettings.getInstance().getReportVerifyingFamName().length() > 0 ||
            ViewerSettings.getInstance().getReportVerifyingOrg().length() > 0)
        {
            // Observer fields are locked and filled from the viewer settings when any of the three
            // preset values is non-empty.
            observerFirstNameField.setEditable(false);
            observerFamNameField.setEditable(false);
            observerOrgField.setEditable(false);
            
            observerFirstNameField.setText(ViewerSettings.getInstance().getReportVerifyingFirstName());
            observerFamNameField.setText(ViewerSettings.getInstance().getReportVerifyingFamName());
            observerOrgField.setText(ViewerSettings.getInstance().getReportVerifyingOrg());
        }
        else
        {
            // Without presets the fields become editable and keep whatever text they already hold.
            observerFirstNameField.setEditable(true);
            observerFamNameField.setEditable(true);
            observerOrgField.setEditable(true);            
        }
    }
    
    /**
     * Loads an existing report into the form and switches to edit mode; saving then writes a new
     * instance carrying the values read here from getTimeZone and getContentId in private fields 3
     * and 4. Header fields are read through the getters matching the setters fillReportFromForm
     * calls, so a load then save keeps each value in the same report slot, apart from the nesting
     * level. A null report leaves the form unchanged.
     */
    public void loadReport(ImagingReport rep)
    {
        // Checks parameters.
        if (rep == null)
            return;
        
        // Loads data from the report to the form.
        authorName = rep.getPatientId();
        authorOrganization = rep.getPatientName();
        
        // Marks edit mode for the rest of the dialog's life.
        editingExistingReport = true;
        originalSeriesUid = rep.getTimeZone();
        originalInstanceUid = rep.getContentId();
        
        patientName = rep.getStudyDate();
        patientId = rep.getStudyTime();
        patientIdIssuer = rep.getModality();
        patientBirthDate = rep.getInstitution();
        patientSex = rep.getManufacturer();
        studyInstanceUid = rep.getInstanceUid();
        studyDate = rep.getSeriesUid();
        studyTime = rep.getSeriesNumber();
        studyDescription = rep.getInstanceNumber();
        referringPhysician = rep.getProtocolName();
        studyId = rep.getProtocolVersion();
        examinedBodyPart = rep.getSoftwareVersion();
        institutionName = rep.getCharset();
        reportLanguage = rep.getReportLanguage();
        
        seriesDescription = rep.getSourceName();
        maxTransferSize = rep.getMaxSize();
        storageLocation = rep.getStorageLocation();
        storageDescription = rep.getStorageDescription();
        // Loading a report at nesting level 2 makes the next save write level 3 through
        // setNestingLevel.
        instanceNumber = rep.getNestingLevel() + 1; // the number of the instance to save.
        
        String s = "";
        if (patientIdIssuer != null && patientIdIssuer.length() > 0)
        {
            // Same patient summary format as loadStudyInfo, built from the report slots that hold
            // name, ID, issuer, sex and birth date.
            s = PersonNameValue.formatPersonName(rep.getStudyDate()) + " [ID = " + rep.getStudyTime() + " [" + patientIdIssuer + "]], " + rep.getManufacturer() + ", " + DateValue.formatDefault(rep.getInstitution());
        }
        else
            s = PersonNameValue.formatPersonName(rep.getStudyDate()) + " [ID = " + rep.getStudyTime() + "], " + rep.getManufacturer() + ", " + DateValue.formatDefault(rep.getInstitution());
        patientInfoLabel.setText(s);

        // Study line from the slots written by setInstanceNumber and setSeriesUid, which
        // fillReportFromForm fills with the study description and study date.
        s = rep.getInstanceNumber() + ", " + DateValue.formatDefault(rep.getSeriesUid());
        
        studyInfoLabel.setText(s);
        
        // Also sets the remaining form data.
        institutionCombo.setSelectedItem(institutionName);
        if (institutionCombo.getSelectedItem() == null && institutionCombo.getItemCount() > 0)
            institutionCombo.setSelectedIndex(0);

        boolean docTitleLoaded = false;
        // Document title: the concept code is looked up as message key sr.docTitle.<code>; a null
        // code or message falls back to the 18748-4 title, the same default used by initComponents
        // and fillReportFromForm.
        ConceptCode titleCode = rep.getConceptCode();
        if (titleCode != null)
        {
            String temp = Messages.getPrimaryLogger().getString("sr.docTitle." + titleCode.getCodeValue());
            
            if (temp != null)
            {
                docTitleLoaded = true;
                docTitleCombo.setSelectedItem(temp);
            }
        }
        
        if (!docTitleLoaded)
            docTitleCombo.setSelectedItem(Messages.getPrimaryLogger().getString("sr.docTitle.18748-4"));
        
        // Subject: 121026 selects fetus, 121027 specimen and any other value patient, the inverse
        // of the codes fillReportFromForm passes to addSubjectClass.
        String s121084 = rep.getConceptValue();
        if (s121084.equals("121026"))
            fetusSubjectRadio.setSelected(true);
        else
        if (s121084.equals("121027"))
            specimenSubjectRadio.setSelected(true);
        else
            patientSubjectRadio.setSelected(true);
        
        // Any completion value other than COMPLETE selects partial, and below any verification
        // value other than VERIFIED selects unverified.
        String completion = rep.getCompletionFlag();
        if (completion.equals("COMPLETE"))
            completeRadio.setSelected(true);
        else
            partialRadio.setSelected(true);
        
        String v = rep.getVerificationFlag();
        if (v.equals("VERIFIED"))
            verifiedRadio.setSelected(true);
        else
            unverifiedRadio.setSelected(true);
        
        // Updates the observers panel consistently with the verification flag.
        setObserverFieldsEnabled(verifiedRadio.isSelected() && ViewerSettings.getInstance().enableMarkAsVerified);
        
        // Preset observer data are not editable.
        if (ViewerSettings.getInstance().getReportVerifyingFirstName().length() > 0 ||
            ViewerSettings.getInstance().getReportVerifyingFamName().length() > 0 ||
            ViewerSettings.getInstance().getReportVerifyingOrg().length() > 0)
        {
            observerFirstNameField.setEditable(false);
            observerFamNameField.setEditable(false);
            observerOrgField.setEditable(false);
            
            observerFirstNameField.setText(ViewerSettings.getInstance().getReportVerifyingFirstName());
            observerFamNameField.setText(ViewerSettings.getInstance().getReportVerifyingFamName());
            observerOrgField.setText(ViewerSettings.getInstance().getReportVerifyingOrg());
        }
        else
        {
            observerFirstNameField.setEditable(true);
            observerFamNameField.setEditable(true);
            observerOrgField.setEditable(true);
            
            // Without presets, the observer comes from the report's first person item, whose name
            // is split on ^ into family and first name.
            VerificationInfo verInfo = rep.getFirstPersonItem();
            if (verInfo != null)
            {
                String verInfoA = verInfo.getObserverName();
                // StringTokenizer skips empty tokens: "Doe^John" fills family Doe and first John,
                // "Doe" fills only the family name, and "^John" has one token, so the whole string
                // "^John" goes into the family field. Tokens after the second are ignored.
                StringTokenizer tok = new StringTokenizer(verInfoA, "^");
                if (tok.countTokens() >= 2)
                {
                    observerFamNameField.setText(tok.nextToken());
                    observerFirstNameField.setText(tok.nextToken());
                }
                else
                {
                    observerFamNameField.setText(verInfoA);
                    observerFirstNameField.setText("");
                }
                
                observerOrgField.setText(verInfo.getOrganization());
            }
            else
            {
                // No person item clears all three observer fields.
                observerFamNameField.setText("");
                observerFirstNameField.setText("");
                observerOrgField.setText("");
            }
        }
        
        // The stored findings text goes through setReportText, so any SRFIELD_ placeholders in it
        // are expanded against the current study data.
        setReportText(rep.getFindingText());
        
        // Forces the focus on the editing pane.
        selectTextStart();
        
        // Old links and thumbnails are cleared together, then rebuilt in the report's order.
        imageReferences.clear();
        imageLinksPanel.removeAll();

        // Builds the image reference list.
        for (ImageContentItem consts : rep.getImages())
        {
            // Each reference is a new ImageContentItem filled by copyFrom, so the dialog's list
            // and its reordering work on objects separate from the report's.
            ImageContentItem crap = new ImageContentItem();
            crap.copyFrom(consts);
            imageReferences.add(crap);
        }
        
        // Adds a thumbnail for each reference.
        for (ImageContentItem crappy : imageReferences)
        {
            // Looks up the loaded image for the reference.
            DicomImage img = findImageForReference(crappy);
            
            // The thumbnail is created even when no loaded image matches, in which case img is
            // null.
            ThumbnailPanel p = new ThumbnailPanel(crappy, img);
            // This panel: this allows to update this data (i.e. the order).
            p.addListener(this);
            imageLinksPanel.add(p);
            imageLinksPanel.revalidate();
            imageLinksPanel.repaint();
        }
        
        // Repaints the frame to show the thumbnails.
        imageLinksPanel.revalidate();
        imageLinksPanel.repaint();
        validate();
        // pack after the thumbnails are added lets the dialog grow to fit them.
        pack();
    }

    /**
     * Applies a template to the form parts a template carries: document title, subject,
     * completion, verification, observer and findings text. Header fields and image links stay as
     * they are. A null template is ignored.
     */
    public void loadTemplate(SrTemplate template)
    {
        // Checks parameters.
        if (template == null)
            return;

        boolean docTitleLoaded = false;
        // The title message key is built from getCharset; when no message exists the current title
        // stays selected, unlike loadReport, which falls back to a default.
        String temp = Messages.getPrimaryLogger().getString("sr.docTitle." + template.getCharset());
        if (temp != null)
        {
            docTitleLoaded = true;
            docTitleCombo.setSelectedItem(temp);
        }
        
        // The subject code is read from getFindingsText with the same three-way mapping as
        // loadReport.
        String s121084 = template.getFindingsText();
        if (s121084.equals("121026"))
            fetusSubjectRadio.setSelected(true);
        else
        if (s121084.equals("121027"))
            specimenSubjectRadio.setSelected(true);
        else
            patientSubjectRadio.setSelected(true);
        
        // As in loadReport, only the exact strings COMPLETE and, below, VERIFIED select those
        // buttons.
        String s = template.getSubjectCode();
        if (s.equals("COMPLETE"))
            completeRadio.setSelected(true);
        else
            partialRadio.setSelected(true);
        
        String v = template.getCompletionFlag();
        if (v.equals("VERIFIED"))
            verifiedRadio.setSelected(true);
        else
            unverifiedRadio.setSelected(true);
        
        // Updates the observers panel consistently with the verification flag.
        setObserverFieldsEnabled(verifiedRadio.isSelected() && ViewerSettings.getInstance().enableMarkAsVerified);
        
        // Preset observer data are not editable.
        if (ViewerSettings.getInstance().getReportVerifyingFirstName().length() > 0 ||
            ViewerSettings.getInstance().getReportVerifyingFamName().length() > 0 ||
            ViewerSettings.getInstance().getReportVerifyingOrg().length() > 0)
        {
            observerFirstNameField.setEditable(false);
            observerFamNameField.setEditable(false);
            observerOrgField.setEditable(false);
            
            observerFirstNameField.setText(ViewerSettings.getInstance().getReportVerifyingFirstName());
            observerFamNameField.setText(ViewerSettings.getInstance().getReportVerifyingFamName());
            observerOrgField.setText(ViewerSettings.getInstance().getReportVerifyingOrg());
        }
        else
        {
            observerFirstNameField.setEditable(true);
            observerFamNameField.setEditable(true);
            observerOrgField.setEditable(true);
                        
            // The observer name from getVerificationFlag is split on ^ as in loadReport; the
            // organization comes from getVerifyingObserverName.
            String verInfoA = template.getVerificationFlag();
            StringTokenizer tok = new StringTokenizer(verInfoA, "^");
            if (tok.countTokens() >= 2)
            {
                observerFamNameField.setText(tok.nextToken());
                observerFirstNameField.setText(tok.nextToken());
            }
            else
            {
                observerFamNameField.setText(verInfoA);
                observerFirstNameField.setText("");
            }
            
            observerOrgField.setText(template.getVerifyingObserverName());
        }
        
        // The findings text goes through setReportText, so its placeholders are expanded against
        // the study being reported.
        setReportText(template.getDocumentTitleCode());
        
        // Forces the focus on the editing pane.
        selectTextStart();
    }
    
    /*
     * Expands SR Fields of the template into real values.
     */
    private String resolveSrFields(String text)
    {
        // First tries to localize a DICOM instance, possibly part of the current study.
        DicomObject info = null;
        // First choice is the selected image's data set, used only when its study UID equals the
        // report's study UID.
        DicomImage active = ImageViewer.getInstance().getDisplayManager().getSelectedImage();
        if (active != null)
        {
            if (active.getDataset() != null && ObjectUtil.equalsNullSafe(active.getDataset().getStudyUidCached(), studyInstanceUid))
                info = active.getDataset();
        }

        if (info == null)
        {
            // Otherwise the study is looked up in the primary queue and its first valid info, then
            // its first image info, is used.
            Study study = AppState.getInstance().getStore().getPrimaryQueue().findItem(studyInstanceUid);
            if (study != null)
                info = study.getFirstValidInfo();
            if (info == null && study != null)
                info = study.getFirstImageInfo();
        }
        
        String report = text;
        
        // With no data set found the text is returned unchanged and placeholders stay literal. The
        // passes run in order, so a value inserted by one pass that looks like a later placeholder
        // is expanded by that later pass.
        if (info != null)
        {
            report = replaceDcmAttributes(report, info);
            report = replaceStringTableEntries(report);
            report = replaceMetadataFields(report, info);
        }
        
        return report;
    }

    /*
     * Manages all SRFIELD_DCMATTR_[] fields.
     */
    private String replaceDcmAttributes(String text, DicomObject info)
    {
        // Sets the searched pattern.
        Pattern p = Pattern.compile("SRFIELD_DCMATTR_\\[([^\\]]*)\\]");
        // Matches the pattern to the text.
        Matcher m = p.matcher(text);
        // appendReplacement and appendTail copy the text between matches unchanged;
        // quoteReplacement keeps $ and \ in values literal instead of group references.
        StringBuffer sb = new StringBuffer();
        
        // "Age: SRFIELD_DCMATTR_[X]" becomes "Age: " followed by the value of element X, or just
        // "Age: " when the element is absent; the name is any text up to the first closing
        // bracket.
        while (m.find())
        {
            String attrName = m.group(1);
            String value = "";
            
            if (attrName != null && info != null)
            {
                DicomElement el = info.getElement(attrName);
                if (el != null)
                    value = el.getValue();
            }
            
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        
        m.appendTail(sb);
        return sb.toString();
    }
    
    /*
     * Manages all SRFIELD_STRTBLENTRY_[] fields.
     */
    private String replaceStringTableEntries(String text)
    {
        // Sets the searched pattern.
        Pattern p = Pattern.compile("SRFIELD_STRTBLENTRY_\\[([^\\]]*)\\]");
        // Matches the pattern to the text.
        Matcher m = p.matcher(text);
        StringBuffer sb = new StringBuffer();
        
        while (m.find())
        {
            // The key is looked up in the message bundle; a key with no message expands to an
            // empty string.
            String key = m.group(1);
            String value = "";
            
            if (key != null)
            {
                String temp = Messages.getPrimaryLogger().getString(key);
                
                if (temp != null)
                    value = temp;
            }
            
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        
        m.appendTail(sb);
        return sb.toString();
    }
    
    /*
     * Manages all SRFIELD_METADATA_[][] fields.
     */
    private String replaceMetadataFields(String text, DicomObject info)
    {
        // Tries to get the metadata object of the study of the instance.
        NLMetadatum nlm = null;
        // Walks from the instance to its record, series node and study to reach the study
        // metadata; the casts expect the record's parent to be a SeriesNode and the series' parent
        // a Study2.
        MetadataMap metadata = null;
        DicomRecord record = info.getParentSequence();
        
        // A null anywhere in the chain returns the text unchanged, leaving metadata placeholders
        // literal.
        if (record != null)
        {
            SeriesNode series = (SeriesNode)record.getParent();
            
            if (series != null)
            {
                Study2 study = (Study2) series.getParent();
                if (study != null)
                    metadata = study.getMetadata();
            }
        }
        
        // No nullables.
        if (metadata == null)
            return text;
        
        // Sets the searched pattern.
        Pattern p = Pattern.compile("SRFIELD_METADATA_\\[([^\\]]*)\\]\\[([^\\]]*)\\]");
        // Matches the pattern to the text.
        Matcher m = p.matcher(text);
        StringBuffer sb = new StringBuffer();
        
        while (m.find())
        {
            // Two bracket groups, field name and index: "SRFIELD_METADATA_[Tags][*]" becomes all
            // values joined by joinValues, "[Tags][2]" uses getValue(2), and "[Tags][x]" fails to
            // parse, prints the trace and expands to an empty string, as does an unknown field.
            String fieldName = m.group(1);
            String indexStr = m.group(2);
            String value = "";
            
            if (fieldName != null && indexStr != null)
            {
                nlm = metadata.get(fieldName);
                
                if (nlm != null)
                {
                    if (indexStr.equals("*"))
                        value = nlm.joinValues();
                    else
                    {
                        try
                        {
                            value = nlm.getValue(Integer.parseInt(indexStr));
                        }
                        catch (Exception w)
                        {
                            w.printStackTrace();
                        }
                    }
                }
            }
            
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        
        m.appendTail(sb);
        return sb.toString();
    }
    
    // Adds a new thumbnail representing this displayed image.
    public void addCurrentImageLink()
    {
        // Links the image selected in the viewer; nothing happens when none is selected or it has
        // no data set.
        DicomImage img = ImageViewer.getInstance().getDisplayManager().getSelectedImage();

        if (img != null)
        {
            DicomObject info = img.getDataset();

            if (info != null)
            {
                // Images from another study are refused with an error message, so each link in a
                // report points into its own study.
                if (!info.getStudyUidCached().equals(studyInstanceUid))
                {
                    // Instance from different studies should be refused.
                    SwingUtils.showInfoDialog(this,
                            Messages.getPrimaryLogger().getString("createEditSRFrame.linkToDiffStudyError.msg"),
                            Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
                            JOptionPane.ERROR_MESSAGE);

                    return;
                }

                // The current image is added only if not already referenced.
                ImageContentItem newItem = ImageContentItem.fromContext(img);

                // contains relies on ImageContentItem.equals, so linking an image already in the
                // list adds nothing.
                if (!imageReferences.contains(newItem))
                {
                    imageReferences.add(newItem);

                    ThumbnailPanel p = new ThumbnailPanel(newItem, img);
                    // This panel: this allows to update this data (i.e. the order).
                    p.addListener(this);
                    imageLinksPanel.add(p);
                    imageLinksPanel.revalidate();
                    imageLinksPanel.repaint();
                }
            }
        }
    }

    /**
     * Finds a loaded image for a reference by scanning all images in the primary queue; returns
     * null for a null reference, for an empty SOP class or instance UID, or when nothing matches.
     */
    public DicomImage findImageForReference(ImageContentItem consts)
    {
        DicomImage img = null;
        
        // Checks parameters.
        if (consts == null)
            return img;
     
        if (consts.getRefSOPClassUID().length() <= 0 ||
            consts.getRefSOPInstUID().length() <= 0)
        {
            return img;
        }
        
        for (DicomImage tempImg : AppState.getInstance().getStore().getPrimaryQueue().collectImages())
        {
            DicomObject tempInfo = tempImg.getDataset();

            // Frame numbers are compared as 1-based strings: the image at index 2 matches a
            // reference whose frame numbers string is exactly "3".
            String tempImgFrameNumber = ""+(tempImg.getIndex() + 1);
            
            if (tempInfo.getSopClassUidCached().equals(consts.getRefSOPClassUID()) &&
                tempInfo.getSopInstanceUidCached().equals(consts.getRefSOPInstUID()) &&
                tempImgFrameNumber.equals(consts.getRefFrameNumbers()))
            {
                // The first matching image is returned.
                return tempImg;
            }
        }
        
        return img;
    }
    
    /**
     * Empties the reference list and the thumbnail row together to keep them paired.
     */
    public void clearImageLinks()
    {
        imageReferences.clear();
        imageLinksPanel.removeAll();
        imageLinksPanel.revalidate();
        imageLinksPanel.repaint();
    }
    
    /**
     * Copies the form into rep and returns whether it may be exported; each call gives the report
     * a fresh content id. Returns false, after a warning, when Verified is chosen without an
     * observer name or organization; rep is then left partly filled and onSave drops it.
     */
    public boolean fillReportFromForm(ImagingReport rep)
    {
        rep.setContentId(UidElement.generateUid());
        rep.setReferencedUid("1.2.840.10008.5.1.4.1.1.88.11"); // Basic Text SR.
        
        // In edit mode private fields 3 and 4 carry the values loadReport kept; for a new report
        // both get the fresh content id.
        if (editingExistingReport)
        {
            rep.setPrivateField3(originalSeriesUid);
            rep.setPrivateField4(originalInstanceUid);
        }
        else
        {
            rep.setPrivateField3(rep.getContentId());
            rep.setPrivateField4(rep.getContentId());
        }

        // The combo is read only when visible, which initComponents ties to the compression
        // setting; otherwise institutionName keeps its loaded value. The chosen item is trimmed.
        if (institutionCombo.isVisible())
            if (institutionCombo.getSelectedItem() != null)
                institutionName = ((String)institutionCombo.getSelectedItem()).trim();
        
        // Archiving node AE title.
        rep.setPrivateField2(AppState.getInstance().getSessionId().getUsername());
        rep.setPatientId(authorName);
        rep.setPatientName(authorOrganization);
        rep.setManufacturer("Example Imaging");
        
        // From here the header fields go into the report slots that loadReport reads back, pair
        // for pair.
        rep.setAccessionNumber(specificCharacterSet);
        rep.setStudyDate(patientName);
        rep.setStudyTime(patientId);
        rep.setModality(patientIdIssuer);
        rep.setInstitution(patientBirthDate);
        rep.setManufacturer(patientSex);
        rep.setInstanceUid(studyInstanceUid);
        rep.setSeriesUid(studyDate);
        rep.setSeriesNumber(studyTime);
        rep.setInstanceNumber(studyDescription);
        rep.setProtocolName(referringPhysician);
        rep.setProtocolVersion(studyId);
        rep.setSoftwareVersion(examinedBodyPart);
        rep.setCharset(institutionName);
        rep.setReportLanguage(reportLanguage);

        rep.setSourceName(seriesDescription);
        rep.setMaxSize(maxTransferSize);
        rep.setStorageLocation(storageLocation);
        rep.setStorageDescription(storageDescription);
        // instanceNumber goes into the nesting level, which loadReport reads back with one added.
        rep.setNestingLevel(instanceNumber);
        // Content items are cleared, then added in this order: study UID, person observer,
        // subject, language, verification item and finding.
        rep.clearContentItems();
        rep.addStudyUid();        
        
        // If either the surname or the first name is present, it will be formatted with the
        // ^ separator.
        String verName = (observerFamNameField.getText().trim().length() == 0 &&
            observerFirstNameField.getText().trim().length() == 0) ? "" :
                observerFamNameField.getText().trim() + "^" + observerFirstNameField.getText().trim();

        boolean docTitleSet = false;
        String value = (String)docTitleCombo.getSelectedItem();
        // Maps the chosen localized title back to its code by comparing with the message of every
        // known code; the loop does not stop at a match, so if two codes share a message the one
        // enumerated last is used. No match falls back to 18748-4.
        Enumeration<String> eum = ImagingReport.getTitleByCode().keys();
        while (eum.hasMoreElements())
        {
            String s = (String)eum.nextElement();
            if (Messages.getPrimaryLogger().getString("sr.docTitle." + s).equals(value))
            {
                rep.setConceptName(s);
                docTitleSet = true;
            }
        }
        
        if (!docTitleSet)
            rep.setConceptName("18748-4");
        
        // verName joins trimmed family and first name with ^: "Doe" and "John" give "Doe^John",
        // only "John" gives "^John"; with both empty the observer name written is
        // "Unknown^PersonObserver".
        if (verName.length() > 0)
                rep.setPersonObserverName(verName);
        else
                rep.setPersonObserverName("Unknown^PersonObserver");
        
        rep.addPersonObserver();
        
        // Subject codes: 121026 fetus, 121027 specimen, 121025 patient.
        if (fetusSubjectRadio.isSelected())
            rep.addSubjectClass("121026");
        else
        if (specimenSubjectRadio.isSelected())
            rep.addSubjectClass("121027");
        else
            rep.addSubjectClass("121025"); // patient.
        
        // The language item is always UND, Undetermined, independent of reportLanguage, which goes
        // into its own field above.
        rep.addLanguage("UND", "Undetermined");

        if (completeRadio.isSelected())
            rep.setCompletionFlag("COMPLETE");
        else
            rep.setCompletionFlag("PARTIAL");
        
        // A verified report needs both an observer name and an organization; these checks run
        // after most of rep is filled.
        if (verifiedRadio.isSelected())
        {
            rep.setVerificationFlag("VERIFIED");
            
            // Creates a new verification information object only if the user checked the verified radio button.
            if (verName.length() == 0)
            {
                SwingUtils.showInfoDialog(this,
                    Messages.getPrimaryLogger().getString("warn.dlg.noVerifyingObserverName.msg"),
                    Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
                    JOptionPane.WARNING_MESSAGE);
                
                // Do not proceed.
                return false;
            }
            
            if (observerOrgField.getText().trim().length() == 0)
            {
                SwingUtils.showInfoDialog(this,
                    Messages.getPrimaryLogger().getString("warn.dlg.noVerifyingObserverOrg.msg"),
                    Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
                    JOptionPane.WARNING_MESSAGE);
                
                // Do not proceed.
                return false;
            }
            
            VerificationInfo vi = new VerificationInfo();
            vi.setObserverName(verName);
            vi.setOrganization(observerOrgField.getText().trim());
            // The verification item gets the name, the trimmed organization and a date-time stamp
            // taken at save time.
            vi.stampDateTime();
            rep.addPersonItem(vi);
        }
        else
            rep.setVerificationFlag("UNVERIFIED");

        // The findings text comes from the active editor and becomes one finding node; each image
        // reference is attached to it in list order, which is the thumbnail order.
        ContentItem findingNode = rep.addFinding(getReportText());
        
        for (ImageContentItem item : imageReferences)
            rep.addImage(findingNode, item);
        
        return true;
    }
    
    /**
     * Copies the form into a template for storage and always returns true. Observer fields and
     * findings text are stored whatever the verification choice.
     */
    public boolean fillTemplateFromForm(SrTemplate template)
    {
        String verName = (observerFamNameField.getText().trim().length() == 0 &&
        observerFirstNameField.getText().trim().length() == 0) ? "" :
            observerFamNameField.getText().trim() + "^" + observerFirstNameField.getText().trim();
                
        // The observer name, joined as in fillReportFromForm, goes into setVerificationFlag and
        // the trimmed organization into setVerifyingObserverOrg.
        template.setVerificationFlag(verName);
        template.setVerifyingObserverOrg(observerOrgField.getText().trim());
        
        boolean docTitleSet = false;
        String value = (String)docTitleCombo.getSelectedItem();
        // Same title-to-code lookup as fillReportFromForm but without a fallback, so an unmatched
        // title leaves the template's title code as it was.
        Enumeration<String> eum = ImagingReport.getTitleByCode().keys();
        while (eum.hasMoreElements())
        {
            String s = (String)eum.nextElement();
            if (Messages.getPrimaryLogger().getString("sr.docTitle." + s).equals(value))
            {
                template.setDocumentTitleCode(s);
                docTitleSet = true;
            }
        }
        
        if (fetusSubjectRadio.isSelected())
            template.setSubjectCode("121026");
        else
        if (specimenSubjectRadio.isSelected())
            template.setSubjectCode("121027");
        else
            template.setSubjectCode("121025"); // patient.
        
        if (completeRadio.isSelected())
            template.setCompletionFlag("COMPLETE");
        else
            template.setCompletionFlag("PARTIAL");
        
        // The verified state is stored through setVerifyingObserverName as VERIFIED or UNVERIFIED.
        if (verifiedRadio.isSelected())
            template.setVerifyingObserverName("VERIFIED");
        else
            template.setVerifyingObserverName("UNVERIFIED");
        
        template.setFindingsText(getReportText());
        
        return true;
    }
    
    // Enables or disables the verifying observer fields.
    private void setObserverFieldsEnabled(boolean enabled)
    {
        // Enables the titled panel and each label and field in turn, since setEnabled on a panel
        // does not reach its children.
        observerPanel.setEnabled(enabled);
        
        observerFamNameLabel.setEnabled(enabled);
        observerFamNameField.setEnabled(enabled);
        observerFirstNameLabel.setEnabled(enabled);
        observerFirstNameField.setEnabled(enabled);
        observerOrgLabel.setEnabled(enabled);
        observerOrgField.setEnabled(enabled);
    }
    
    /**
     * Moves the image listener from the previously selected panel to the new one, records it in
     * listenedPanel for removeViewerListeners, then rechecks the study warning.
     */
    @Override
    public void selectedImageDisplayPanelChanged(ImageDisplayPanel oldPanel, ImageDisplayPanel newPanel)
    {
        if (oldPanel != null)
            oldPanel.removeListener(this);
        
        if (newPanel != null)
            newPanel.addListener(this);
        listenedPanel = newPanel;
        
        updateStudyWarning();
    }
    
    @Override
    public void hoverImageDisplayPanelChanged(ImageDisplayPanel oldPanel, ImageDisplayPanel newPanel)
    {}
    
    @Override
    public void displayedImageChangedInStudyPanel(DisplayItem item, MultiImagePanel studyPanel, ImageDisplayPanel panel,
        DicomImage oldImage, DicomImage newImage)
    {}
    
    @Override
    public void displayedViewingSeriesChangedInStudyPanel(DisplayItem item, MultiImagePanel studyPanel, Series oldSeries,
        Series newSeries)
    {}
    
    @Override
    public void seriesTilingChangedInStudyPanel(DisplayItem item, int oldRows, int oldColumns, int newRows,
        int newColumns)
    {}
    
    @Override
    public void movieStarted(MoviePlayer player)
    {}
    
    @Override
    public void movieStopped(MoviePlayer player)
    {}
    
    /**
     * Each displayed image change rechecks whether the viewer now shows another study.
     */
    @Override
    public synchronized void displayedImageChanged(ImageDisplayPanel panel, DicomImage oldImage, DicomImage newImage)
    {
        updateStudyWarning();
    }
    
    @Override
    public synchronized void zoomFactorModified(ImageDisplayPanel panel)
    {}
    
    @Override
    public synchronized void densityValueChanged(ImageDisplayPanel panel)
    {}
    
    // Removes the thumbnail and its image reference.
    @Override
    public void itemAdded(ThumbnailPanel panel)
    {
        // Removes a thumbnail and its reference together; remove(Object) uses equals and drops the
        // first equal item.
        ImageContentItem item = panel.getContext();
        imageReferences.remove(item);
        imageLinksPanel.remove(panel);
        imageLinksPanel.revalidate();
        imageLinksPanel.repaint();
    }
    
    // Moves the thumbnail and its image reference one position back.
    @Override
    public void itemRemoved(ThumbnailPanel panel)
    {
        ImageContentItem item = panel.getContext();
        // Moves one step toward the front: with [A, B, C], C at index 2 goes to 1, giving [A, C,
        // B]; A at index 0, or an item not found (index -1), stays put.
        int index = imageReferences.indexOf(item);
        
        if (index > 0)
        {
            imageReferences.remove(item);
            imageReferences.add(index - 1, item);
            // The panel is re-added at the same index as in the list, keeping thumbnails and
            // references in one order.
            imageLinksPanel.remove(panel);
            imageLinksPanel.add(panel, index - 1);
            imageLinksPanel.revalidate();
            imageLinksPanel.repaint();
        }
    }
    
    // Moves the thumbnail and its image reference one position forward.
    @Override
    public void itemChanged(ThumbnailPanel panel)
    {
        ImageContentItem item = panel.getContext();
        int index = imageReferences.indexOf(item);
        
        // Moves one step toward the end: with [A, B, C], A at index 0 gives [B, A, C]; C, the last
        // item, and items not found stay put.
        if (index >= 0 && index < imageReferences.size() - 1)
        {
            imageReferences.remove(item);
            imageReferences.add(index + 1, item);
            imageLinksPanel.remove(panel);
            imageLinksPanel.add(panel, index + 1);
            imageLinksPanel.revalidate();
            imageLinksPanel.repaint();
        }
    }
    
    /**
     * Set by createWebBrowser once the browser view has been added.
     */
    private boolean browserReady = false;
    
    /**
     * Tabbed panel returned by the engine manager; dispose releases its tabs.
     */
    private TabbedBrowserPanel browserPanel;
    /**
     * First tab of browserPanel; null until createWebBrowser runs, which is how the editor helpers
     * tell whether the browser exists yet.
     */
    private WebBrowserPanel mainBrowser;

    /**
     * Text waiting for the browser page: set by setReportText, applied and cleared once the page's
     * textarea is found.
     */
    private String pendingText = null;
    /**
     * Focus request waiting for the browser page: set by selectTextStart and focusEditor, cleared
     * once focus is given.
     */
    private boolean pendingFocus = false;
    

    /**
     * Add link to current image button.
     */
    private JButton addLinkButton;
    
    /**
     * Cancel button.
     */
    private JButton cancelButton;
    
    /**
     * Clear default template button.
     */
    private JButton clearDefaultButton;
    
    /**
     * Completion radios in completionGroup; partial is the initial choice.
     */
    private JRadioButton completeRadio;

    private JRadioButton partialRadio;

    private ButtonGroup completionGroup;

    private JLabel completionLabel;

    private JPanel formPanel;
    
    /**
     * Delete button.
     */
    private JButton deleteTemplateButton;
    
    private JLabel docTitleLabel;

    /**
     * Holds localized title strings, not codes; the fill and load methods translate through the
     * sr.docTitle messages.
     */
    private JComboBox docTitleCombo;
    
    private JLabel findingsLabel;

    /**
     * BorderLayout panel whose centre receives the single editor widget created by
     * createTextEditor or createWebBrowser.
     */
    private JPanel editorPanel;

    private JLabel bestIllustrLabel;

    /**
     * Entries come from the backslash-separated token in Settings; shown only when compression is
     * enabled and editable only in debug mode.
     */
    private JComboBox<String> institutionCombo;

    private JLabel institutionLabel;

    /**
     * Mark as default template button.
     */
    private JButton markDefaultButton;

    /**
     * OK button.
     */
    private JButton okButton;

    private JLabel patientLabel;
    private JLabel patientInfoLabel;
    
    /**
     * List of image references.
     */
    private JPanel imageLinksPanel;
    
    /**
     * Horizontal strip of thumbnails; vertical scrolling is turned off in initComponents.
     */
    private JScrollPane imageLinksScroll;

    private ButtonGroup verificationGroup;

    private JRadioButton verifiedRadio,
                         unverifiedRadio;

    /**
     * Remove All button.
     */
    private JButton removeAllButton;

    /**
     * Save As Template button.
     */
    private JButton saveAsTemplateButton;
    
    /**
     * Templates combo.
     */
    private JComboBox templateCombo;

    private JLabel initFromTemplateLabel;

    private JLabel studyLabel;
    private JLabel studyInfoLabel;
    
    /**
     * Patient subject radio button.
     */
    private JRadioButton patientSubjectRadio;
    
    /**
     * Fetus subject radio button.
     */
    private JRadioButton fetusSubjectRadio;
    
    /**
     * Specimen subject radio button.
     */
    private JRadioButton specimenSubjectRadio;
    
    /**
     * Subject radio buttons' group.
     */
    private ButtonGroup subjectGroup;

    private JLabel subjectLabel;

    private JLabel observerFamNameLabel;
    private JTextField observerFamNameField;
    private JLabel observerFirstNameLabel;
    private JTextField observerFirstNameField;
    private JLabel observerOrgLabel;
    private JTextField observerOrgField;
    private JLabel verificationLabel;
    
    /**
     * Titled panel for the observer fields; setObserverFieldsEnabled turns it and its children on
     * only for verified reports when marking as verified is allowed.
     */
    private JPanel observerPanel;
    
    // Shows the warning about a different study displayed in the viewer.
    private JLabel warningLabel;

    // Undo/redo actions added to the text area popup menu.
    private Action undoAction;
    /**
     * Created only by the Swing editor branch; null for the AWT and browser editors.
     */
    private Action redoAction;
    
    // Scrolled text area widget for the text edit data.
    private JScrollPane textScrollPane;
    
    // Swing text area editor.
    private JTextArea textArea;
    
    // AWT text area editor, used as fallback.
    private TextArea fallbackTextArea;
    
    // Initializes components and event listeners.
    private void initComponents()//GEN-BEGIN:initComponents
    {
        // Creates and lays out every form widget with GroupLayout and makes this dialog the
        // listener of the buttons, verification radios, template combo and its own window and
        // component events. It runs once from initialize, before the editor widget is added to
        // editorPanel and before templates or institutions are loaded.
        subjectGroup = new javax.swing.ButtonGroup();
        completionGroup = new ButtonGroup();
        verificationGroup = new ButtonGroup();
        formPanel = new javax.swing.JPanel();
        docTitleLabel = new javax.swing.JLabel();
        docTitleCombo = new javax.swing.JComboBox<>();
        subjectLabel = new javax.swing.JLabel();
        patientSubjectRadio = new javax.swing.JRadioButton();
        fetusSubjectRadio = new javax.swing.JRadioButton();
        specimenSubjectRadio = new javax.swing.JRadioButton();
        completionLabel = new javax.swing.JLabel();
        verificationLabel = new javax.swing.JLabel();
        partialRadio = new javax.swing.JRadioButton();
        completeRadio = new javax.swing.JRadioButton();
        unverifiedRadio = new javax.swing.JRadioButton();
        verifiedRadio = new javax.swing.JRadioButton();
        observerPanel = new javax.swing.JPanel();
        observerFirstNameLabel = new javax.swing.JLabel();
        observerFirstNameField = new javax.swing.JTextField();
        observerFamNameLabel = new javax.swing.JLabel();
        observerFamNameField = new javax.swing.JTextField();
        observerOrgLabel = new javax.swing.JLabel();
        observerOrgField = new javax.swing.JTextField();
        findingsLabel = new javax.swing.JLabel();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        patientLabel = new javax.swing.JLabel();
        patientInfoLabel = new javax.swing.JLabel();
        studyInfoLabel = new javax.swing.JLabel();
        studyLabel = new javax.swing.JLabel();
        warningLabel = new javax.swing.JLabel();
        bestIllustrLabel = new javax.swing.JLabel();
        addLinkButton = new javax.swing.JButton();
        removeAllButton = new javax.swing.JButton();
        saveAsTemplateButton = new javax.swing.JButton();
        initFromTemplateLabel = new javax.swing.JLabel();
        templateCombo = new javax.swing.JComboBox<>();
        deleteTemplateButton = new javax.swing.JButton();
        markDefaultButton = new javax.swing.JButton();
        clearDefaultButton = new javax.swing.JButton();
        imageLinksScroll = new javax.swing.JScrollPane();
        imageLinksPanel = new javax.swing.JPanel();
        editorPanel = new javax.swing.JPanel();
        institutionLabel = new javax.swing.JLabel();
        institutionCombo = new javax.swing.JComboBox<String>();

        // The window's close button does nothing by itself; windowClosing routes it to
        // confirmCancel, so the user is asked before the dialog is disposed.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(Messages.getPrimaryLogger().getString("createEditSRFrame.frameTitle"));
        setName("createEditSRDialog"); // NOI18N
        // The dialog listens to its own events: componentShown runs onDialogShown, windowOpened
        // and windowClosed send notifications, windowClosing asks to cancel.
        addComponentListener(this);
        addWindowListener(this);

        docTitleLabel.setFont(docTitleLabel.getFont().deriveFont(docTitleLabel.getFont().getStyle() | java.awt.Font.BOLD));
        docTitleLabel.setText(Messages.getPrimaryLogger().getString("sr.docTitleLabel"));
        // A heavyweight popup is drawn above heavyweight editor widgets such as the AWT TextArea
        // or the browser view, where a lightweight one would be hidden.
        docTitleCombo.setLightWeightPopupEnabled(false);
        
        // Fills the title list with the localized message of every known code, sorted
        // alphabetically, so the shown order follows the user's language rather than code order.
        java.util.Enumeration<?> eum = ImagingReport.getTitleByCode().keys();
        java.util.Vector<String> tempV = new java.util.Vector<String>();
        while (eum.hasMoreElements())
        {
            String s = (String)eum.nextElement();
            tempV.addElement(Messages.getPrimaryLogger().getString("sr.docTitle." + s));
        }
        // Sorts in alphabetical order.
        java.util.Collections.sort(tempV);
        
        for (int i = 0; i < tempV.size(); i++)
            docTitleCombo.addItem(tempV.elementAt(i));

        // Default title is the message for code 18748-4; loadReport and fillReportFromForm fall
        // back to the same code.
        docTitleCombo.setSelectedItem(Messages.getPrimaryLogger().getString("sr.docTitle.18748-4"));
        subjectLabel.setFont(subjectLabel.getFont().deriveFont(subjectLabel.getFont().getStyle() | java.awt.Font.BOLD));
        subjectLabel.setText(Messages.getPrimaryLogger().getString("sr.subjectLabel"));

        subjectGroup.add(patientSubjectRadio);
        // Initial choices are patient subject, partial completion and unverified, the last keeping
        // the observer fields disabled.
        patientSubjectRadio.setSelected(true);
        patientSubjectRadio.setText(Messages.getPrimaryLogger().getString("sr.subjPatientLabel"));

        subjectGroup.add(fetusSubjectRadio);
        fetusSubjectRadio.setText(Messages.getPrimaryLogger().getString("sr.subjFetusLabel"));

        subjectGroup.add(specimenSubjectRadio);
        specimenSubjectRadio.setText(Messages.getPrimaryLogger().getString("sr.subjSpecimenLabel"));

        completionLabel.setFont(completionLabel.getFont().deriveFont(completionLabel.getFont().getStyle() | java.awt.Font.BOLD));
        completionLabel.setText(Messages.getPrimaryLogger().getString("sr.completionFlagLabel"));

        verificationLabel.setFont(verificationLabel.getFont().deriveFont(verificationLabel.getFont().getStyle() | java.awt.Font.BOLD));
        verificationLabel.setText(Messages.getPrimaryLogger().getString("sr.verificationFlagLabel"));

        completionGroup.add(partialRadio);
        partialRadio.setSelected(true);
        partialRadio.setText(Messages.getPrimaryLogger().getString("sr.complPartialLabel"));

        completionGroup.add(completeRadio);
        completeRadio.setText(Messages.getPrimaryLogger().getString("sr.complCompleteLabel"));

        verificationGroup.add(unverifiedRadio);
        unverifiedRadio.setSelected(true);
        unverifiedRadio.setText(Messages.getPrimaryLogger().getString("sr.verifUnverifiedLabel"));
        // Both verification radios notify this dialog so the observer fields follow the selection.
        unverifiedRadio.addActionListener(this);

        verificationGroup.add(verifiedRadio);
        verifiedRadio.setText(Messages.getPrimaryLogger().getString("sr.verifVerifiedLabel"));
        verifiedRadio.addActionListener(this);

        observerPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("sr.verifObserverLabel")));
        // Disabled at start; initialize also calls setObserverFieldsEnabled(false) to disable the
        // labels and fields inside.
        observerPanel.setEnabled(false);

        observerFirstNameLabel.setLabelFor(observerFirstNameField);
        observerFirstNameLabel.setText(Messages.getPrimaryLogger().getString("sr.verifObsFirstNameLabel"));

        observerFamNameLabel.setLabelFor(observerFamNameField);
        observerFamNameLabel.setText(Messages.getPrimaryLogger().getString("sr.verifObsFamNameLabel"));

        observerOrgLabel.setLabelFor(observerOrgField);
        observerOrgLabel.setText(Messages.getPrimaryLogger().getString("sr.verifObsOrgLabel"));

        javax.swing.GroupLayout observerPanelLayout = new javax.swing.GroupLayout(observerPanel);
        observerPanel.setLayout(observerPanelLayout);
        observerPanelLayout.setHorizontalGroup(
            observerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(observerPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(observerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(observerFirstNameField, javax.swing.GroupLayout.PREFERRED_SIZE, 190, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(observerFirstNameLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(observerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(observerFamNameField, javax.swing.GroupLayout.PREFERRED_SIZE, 127, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(observerFamNameLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(observerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(observerPanelLayout.createSequentialGroup()
                        .addComponent(observerOrgLabel)
                        .addGap(0, 66, Short.MAX_VALUE))
                    .addComponent(observerOrgField))
                .addContainerGap())
        );
        // First and family name fields share one width; all three fields share one height below.
        observerPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {observerFamNameField, observerFirstNameField});

        observerPanelLayout.setVerticalGroup(
            observerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(observerPanelLayout.createSequentialGroup()
                .addGroup(observerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(observerFirstNameLabel)
                    .addComponent(observerFamNameLabel)
                    .addComponent(observerOrgLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(observerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(observerFirstNameField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(observerFamNameField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(observerOrgField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(13, Short.MAX_VALUE))
        );
        observerPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {observerFamNameField, observerFirstNameField, observerOrgField});

        findingsLabel.setFont(findingsLabel.getFont().deriveFont(findingsLabel.getFont().getStyle() | java.awt.Font.BOLD));
        findingsLabel.setText(Messages.getPrimaryLogger().getString("sr.findingsLabel"));

        okButton.setText(Messages.getPrimaryLogger().getString("createEditSRFrame.okCaption"));
        okButton.addActionListener(this);

        cancelButton.setText(Messages.getPrimaryLogger().getString("createEditSRFrame.cancelCaption"));
        cancelButton.addActionListener(this);

        patientLabel.setFont(patientLabel.getFont().deriveFont(patientLabel.getFont().getStyle() | java.awt.Font.BOLD));
        patientLabel.setText(Messages.getPrimaryLogger().getString("sr.patientLabel"));

        patientInfoLabel.setText("<none>");

        studyInfoLabel.setText("<none>");

        studyLabel.setFont(studyLabel.getFont().deriveFont(studyLabel.getFont().getStyle() | java.awt.Font.BOLD));
        studyLabel.setText(Messages.getPrimaryLogger().getString("sr.studyLabel"));

        warningLabel.setFont(warningLabel.getFont().deriveFont(warningLabel.getFont().getStyle() | java.awt.Font.BOLD));
        // Red bold text; the label stays empty until updateStudyWarning sets a message.
        warningLabel.setForeground(new java.awt.Color(255, 0, 0));

        bestIllustrLabel.setFont(bestIllustrLabel.getFont().deriveFont(bestIllustrLabel.getFont().getStyle() | java.awt.Font.BOLD));
        bestIllustrLabel.setText(Messages.getPrimaryLogger().getString("sr.bestIllustrOfFindingLabel"));

        // The icon fields are static and loaded by initialize before this method runs, so the
        // buttons receive real icons.
        addLinkButton.setIcon(addIcon);
        addLinkButton.setText(Messages.getPrimaryLogger().getString("createEditSRFrame.addLinkToCurImage"));
        addLinkButton.addActionListener(this);

        removeAllButton.setIcon(removeAllIcon);
        removeAllButton.setText(Messages.getPrimaryLogger().getString("generic.removeAll"));
        removeAllButton.addActionListener(this);

        saveAsTemplateButton.setText(Messages.getPrimaryLogger().getString("createEditSRFrame.saveAsTemplCaption"));
        saveAsTemplateButton.addActionListener(this);

        initFromTemplateLabel.setFont(initFromTemplateLabel.getFont().deriveFont(initFromTemplateLabel.getFont().getStyle() | java.awt.Font.BOLD));
        initFromTemplateLabel.setText(Messages.getPrimaryLogger().getString("createEditSRFrame.initFromTemplateLabel"));

        templateCombo.setLightWeightPopupEnabled(false);
        templateCombo.addActionListener(this);

        deleteTemplateButton.setIcon(deleteIcon);
        deleteTemplateButton.setToolTipText(Messages.getPrimaryLogger().getString("createEditSRFrame.deleteTemplateCaption"));
        deleteTemplateButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
        deleteTemplateButton.addActionListener(this);

        markDefaultButton.setIcon(markDefaultIcon);
        markDefaultButton.setToolTipText(Messages.getPrimaryLogger().getString("createEditSRFrame.markTemplateAsDef"));
        markDefaultButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
        markDefaultButton.addActionListener(this);

        clearDefaultButton.setIcon(clearDefaultIcon);
        clearDefaultButton.setToolTipText(Messages.getPrimaryLogger().getString("createEditSRFrame.clearDefTemplate"));
        clearDefaultButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
        clearDefaultButton.addActionListener(this);

        // No vertical bar: thumbnails sit in one FlowLayout row and the scroll pane is fixed at
        // 135 pixels high in the layout below, so only horizontal scrolling is needed.
        imageLinksScroll.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        imageLinksPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEADING, 0, 0));
        imageLinksScroll.setViewportView(imageLinksPanel);

        editorPanel.setLayout(new java.awt.BorderLayout());

        institutionLabel.setFont(institutionLabel.getFont().deriveFont(institutionLabel.getFont().getStyle() | java.awt.Font.BOLD));
        institutionLabel.setText(Messages.getPrimaryLogger().getString("series.institName"));
        institutionLabel.setText(Messages.getPrimaryLogger().getCaption("series.institName"));
        // Institution label and combo are shown only when compression is enabled in the settings;
        // the combo accepts typed values only in debug mode.
        institutionLabel.setVisible(Settings.getInstance().isCompressionEnabled());

        institutionCombo.setVisible(Settings.getInstance().isCompressionEnabled());
        institutionCombo.setEditable(Settings.getInstance().isDebugEnabled());

        javax.swing.GroupLayout formPanelLayout = new javax.swing.GroupLayout(formPanel);
        formPanel.setLayout(formPanelLayout);
        formPanelLayout.setHorizontalGroup(
            formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, formPanelLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(formPanelLayout.createSequentialGroup()
                        .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(formPanelLayout.createSequentialGroup()
                                .addComponent(subjectLabel)
                                .addGap(18, 18, 18)
                                .addComponent(patientSubjectRadio)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(fetusSubjectRadio)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(specimenSubjectRadio))
                            .addComponent(findingsLabel))
                        .addGap(408, 408, 408))
                    .addGroup(formPanelLayout.createSequentialGroup()
                        .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(formPanelLayout.createSequentialGroup()
                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addGroup(formPanelLayout.createSequentialGroup()
                                        .addComponent(patientLabel)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(patientInfoLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                    .addGroup(formPanelLayout.createSequentialGroup()
                                        .addComponent(studyLabel)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(studyInfoLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                                .addGap(36, 36, 36))
                            .addGroup(formPanelLayout.createSequentialGroup()
                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(initFromTemplateLabel)
                                    .addComponent(docTitleLabel))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addGroup(formPanelLayout.createSequentialGroup()
                                        .addComponent(templateCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(deleteTemplateButton)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(markDefaultButton)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(clearDefaultButton))
                                    .addComponent(docTitleCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                        .addContainerGap())))
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, formPanelLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(okButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelButton)
                .addGap(10, 10, 10))
            .addGroup(formPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(formPanelLayout.createSequentialGroup()
                        .addComponent(imageLinksScroll)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(addLinkButton, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(removeAllButton, javax.swing.GroupLayout.Alignment.TRAILING)))
                    .addGroup(formPanelLayout.createSequentialGroup()
                        .addComponent(saveAsTemplateButton)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
            .addGroup(formPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(partialRadio)
                    .addComponent(completeRadio)
                    .addGroup(formPanelLayout.createSequentialGroup()
                        .addComponent(completionLabel)
                        .addGap(18, 18, 18)
                        .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(unverifiedRadio)
                            .addComponent(verificationLabel)
                            .addComponent(verifiedRadio))))
                .addGap(18, 18, 18)
                .addComponent(observerPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
            .addGroup(formPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(formPanelLayout.createSequentialGroup()
                        .addComponent(bestIllustrLabel)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(editorPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
            .addGroup(formPanelLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(formPanelLayout.createSequentialGroup()
                        .addComponent(institutionLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(institutionCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(formPanelLayout.createSequentialGroup()
                        .addComponent(warningLabel)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Linked sizes keep paired buttons, labels and radios the same width whatever the
        // localized captions.
        formPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {cancelButton, okButton});

        formPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {addLinkButton, removeAllButton});

        formPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {patientLabel, studyLabel});

        formPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {unverifiedRadio, verifiedRadio, verificationLabel});

        formPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {completeRadio, partialRadio, completionLabel});

        formPanelLayout.setVerticalGroup(
            formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(formPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(patientInfoLabel)
                    .addComponent(patientLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(studyInfoLabel)
                    .addComponent(studyLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(warningLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(institutionLabel)
                    .addComponent(institutionCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(templateCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(initFromTemplateLabel))
                    .addComponent(deleteTemplateButton)
                    .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(markDefaultButton)
                        .addComponent(clearDefaultButton)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(docTitleCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(docTitleLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(subjectLabel)
                    .addComponent(patientSubjectRadio)
                    .addComponent(fetusSubjectRadio)
                    .addComponent(specimenSubjectRadio))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(findingsLabel)
                .addGap(2, 2, 2)
                .addComponent(editorPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(bestIllustrLabel)
                .addGap(2, 2, 2)
                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(formPanelLayout.createSequentialGroup()
                        .addComponent(addLinkButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(removeAllButton))
                    .addComponent(imageLinksScroll, javax.swing.GroupLayout.PREFERRED_SIZE, 135, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(formPanelLayout.createSequentialGroup()
                        .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(completionLabel)
                            .addComponent(verificationLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(formPanelLayout.createSequentialGroup()
                                .addComponent(partialRadio)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                    .addComponent(verifiedRadio)
                                    .addComponent(completeRadio)))
                            .addComponent(unverifiedRadio)))
                    .addComponent(observerPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(formPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(saveAsTemplateButton)
                    .addComponent(cancelButton)
                    .addComponent(okButton))
                .addContainerGap())
        );
        formPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {cancelButton, okButton});

        formPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {addLinkButton, removeAllButton});

        // Template combo, its three icon buttons and the title combo share one height so the two
        // rows line up.
        formPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {clearDefaultButton, markDefaultButton, docTitleCombo, deleteTemplateButton, templateCombo});

        formPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {fetusSubjectRadio, patientSubjectRadio, specimenSubjectRadio, subjectLabel});

        // Template controls are shown only if the template services are configured.
        if (Settings.getInstance().iconPath.length() > 0)
            saveAsTemplateButton.setVisible(true);
        else
            saveAsTemplateButton.setVisible(false);
        
        // Template controls depend on two settings: a non-empty themeName shows the template label
        // and combo, a non-empty iconPath shows Save As Template, and delete, mark default and
        // clear default need both; initialize runs the template query on the same themeName test.
        if (Settings.getInstance().themeName.length() > 0)
            initFromTemplateLabel.setVisible(true);
        else
            initFromTemplateLabel.setVisible(false);
        
        if (Settings.getInstance().themeName.length() > 0)
            templateCombo.setVisible(true);
        else
            templateCombo.setVisible(false);
        
        if (Settings.getInstance().themeName.length() > 0 && Settings.getInstance().iconPath.length() > 0)
            deleteTemplateButton.setVisible(true);
        else
            deleteTemplateButton.setVisible(false);
        
        if (Settings.getInstance().themeName.length() > 0 && Settings.getInstance().iconPath.length() > 0)
            markDefaultButton.setVisible(true);
        else
            markDefaultButton.setVisible(false);

        if (Settings.getInstance().themeName.length() > 0 && Settings.getInstance().iconPath.length() > 0)
            clearDefaultButton.setVisible(true);
        else
            clearDefaultButton.setVisible(false);
        
        // The form panel fills the content pane; pack sizes the dialog to it before initialize
        // applies the stored size.
        getContentPane().add(formPanel, java.awt.BorderLayout.CENTER);

        pack();
    }//GEN-END:initComponents

    // Event handlers.
    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // Dispatches by event source to one handler per widget; events from other sources are
        // ignored.
        if (e.getSource() == unverifiedRadio)
        {
            onUnverifiedChanged(e);
        }
        else
        if (e.getSource() == verifiedRadio)
        {
            onVerifiedChanged(e);
        }
        else
        if (e.getSource() == okButton)
        {
            onSave(e);
        }
        else
        if (e.getSource() == cancelButton)
        {
            onCancel(e);
        }
        else
        if (e.getSource() == addLinkButton)
        {
            onAddLink(e);
        }
        else
        if (e.getSource() == removeAllButton)
        {
            onRemoveAllLinks(e);
        }
        else
        if (e.getSource() == saveAsTemplateButton)
        {
            onSaveAsTemplate(e);
        }
        else
        if (e.getSource() == templateCombo)
        {
            // Fires on user selection; addTemplateToCombo, removeTemplateFromCombo and
            // refreshTemplateCombo detach this listener while they change the combo.
            onTemplateSelected(e);
        }
        else
        if (e.getSource() == deleteTemplateButton)
        {
            onDeleteTemplate(e);
        }
        else
        if (e.getSource() == markDefaultButton)
        {
            onDefaultTemplateChanged(e);
        }
        else
        if (e.getSource() == clearDefaultButton)
        {
            onClearDefaultTemplate(e);
        }
    }
    
    @Override
    public void componentHidden(final ComponentEvent e)
    {}
    
    @Override
    public void componentMoved(final ComponentEvent e)
    {}
    
    @Override
    public void componentResized(final ComponentEvent e)
    {
    }    
    
    @Override
    public void componentShown(final ComponentEvent e)
    {
        // Checks that the event comes from this dialog before running onDialogShown.
        if (e.getSource() == this)
        {
            onDialogShown(e);
        }
    }    

    @Override
    public void windowActivated(final WindowEvent e)
    {}
    
    @Override
    public void windowClosed(final WindowEvent e)
    {
        // windowClosed arrives after dispose, so the close notification is sent once the dialog is
        // gone.
        if (e.getSource() == this)
        {
            notifyDialogClosed(e);
        }
    }
    
    @Override
    public void windowClosing(final WindowEvent e)
    {
        if (e.getSource() == this)
        {
            // The close button asks for confirmation instead of closing, because the default close
            // operation does nothing.
            cancelOnClose(e);
        }
    }
    
    @Override
    public void windowDeactivated(final WindowEvent e)
    {}
    
    @Override
    public void windowDeiconified(final WindowEvent e)
    {}
    
    @Override
    public void windowIconified(final WindowEvent e)
    {}
    
    @Override
    public void windowOpened(final WindowEvent e)
    {
        if (e.getSource() == this)
        {
            // windowOpened fires the first time the dialog becomes visible, so the open
            // notification is sent once per dialog.
            notifyDialogOpened(e);
        }
    }

    /**
     * Enabling needs both the verified radio and the enableMarkAsVerified setting; focus moves to
     * the first name field only when the fields become enabled.
     */
    private void onVerifiedChanged(ActionEvent event)
    {
        // The observer fields are editable only for verified reports.
        setObserverFieldsEnabled(verifiedRadio.isSelected() && ViewerSettings.getInstance().enableMarkAsVerified);
        
        if (verifiedRadio.isSelected() && ViewerSettings.getInstance().enableMarkAsVerified)
            observerFirstNameField.requestFocus();
    }

    /**
     * Recomputes from verifiedRadio rather than assuming the unverified radio is selected, so both
     * handlers yield the same state.
     */
    private void onUnverifiedChanged(ActionEvent event)
    {
        // The observer fields are editable only for verified reports.
        setObserverFieldsEnabled(verifiedRadio.isSelected() && ViewerSettings.getInstance().enableMarkAsVerified);
    }

    private void onCancel(ActionEvent event)
    {
        confirmCancel();
    }

    /**
     * Save button: optionally confirms, fills a new report, sends a client notification if
     * configured, then exports on a new thread. The dialog stays open; reportFailure closes it
     * after a successful export. Any exception is printed and the dialog is left as it was.
     */
    private void onSave(ActionEvent event)
    {
        try
        {
            // Progress of the save steps is written to standard output.
            System.out.println("Saving SR requested from GUI [warningOnSaveEnabled=" + warningOnSaveEnabled + "]...");
            
            if (warningOnSaveEnabled)
            {
                int[] response = new int[1];
                
                response[0] = SwingUtils.showYesNoCancelDialog(this,
                    Messages.getPrimaryLogger().getString("msg.dlg.confirmSaveReport.msg"),
                    Messages.getPrimaryLogger().getString("msg.dlg.generic.title"),
                    JOptionPane.YES_NO_OPTION);

                // Only an explicit Yes goes on to save; No, Cancel and closing the prompt abort.
                if (response[0] != JOptionPane.YES_OPTION)
                {
                    System.out.println("Saving SR aborted by confirmation dialog. Returning.");
                    return;
                }
            }
            
            // Creates the report, and returns if any parameter is bad.
            ImagingReport rep = new ImagingReport();
            System.out.println("  > Saving GUI to SR object...");
            // A false result means a verification check failed and the user was already warned;
            // the partly filled report is dropped.
            if (!fillReportFromForm(rep))
            {
                System.out.println("    > Saving GUI to SR object failed. Returning.");
                return;
            }
            else
            {
                System.out.println("  > Saving GUI to SR object succeeded.");

                // Notifies the client action, if the notifier has been configured.
                if (Settings.getInstance().dateFormat.length() > 0)
                {
                    // The notifier runs only when the dateFormat setting is non-empty; it reports
                    // the new instance with the patient ID as parent, reading the values from the
                    // report slots fillReportFromForm wrote them to.
                    System.out.println("  > Notifying client action [SaveSRToServer]...");
                    ClientActionNotifier notifier = new ClientActionNotifier(viewer, owner);
                    notifier.setActionName("SaveSRToServer");
                    notifier.setActionLevel("INSTANCE");
                    notifier.setActionRelatedIds(rep.getContentId());
                    notifier.setActionParentIds(rep.getStudyTime());
                    notifier.setActionDetails(
                            "PID: [" + rep.getStudyTime() + " [" + rep.getModality() + "]], " +
                            "PN: [" + rep.getStudyDate() + "], " +
                            "SUID: [" + rep.getInstanceUid() + "], " +
                            "SD: [" + DateValue.formatDefault(rep.getSeriesUid()) + "], " +
                            "Completion: [" + rep.getCompletionFlag() + "], " +
                            "Verification: [" + rep.getVerificationFlag() + "]");
                    notifier.start();
                }

                // Starts the export procedure.
                System.out.println("  > Exporting SR to server...");
                // The exporter reports back to this dialog through setListener; the
                // SR_EXPORTER_THREAD branches of reportProgress and reportFailure handle it.
                exportTask = new SrExporter(viewer, owner, this, rep);
                exportTask.setListener(this);                
                
				// Starts the thread.
				Thread t = new Thread(exportTask, "SRExporterThread");
				t.setPriority(Thread.NORM_PRIORITY);
				// SrExporter runs as a Runnable on its own thread, while the template tasks are
				// started through their own start method.
				t.start();
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    private void onAddLink(ActionEvent event)
    {
        addCurrentImageLink();
        // pack after adding or removing links resizes the dialog to the thumbnail row.
        pack();
    }

    private void onRemoveAllLinks(ActionEvent event)
    {
        clearImageLinks();
        pack();
    }
    
    /**
     * Sends the dialog-opened notification when the dateFormat setting is non-empty, using the
     * study values in the form; loadStudyInfo or loadReport must run before the dialog is first
     * shown for these to be filled.
     */
    private void notifyDialogOpened(WindowEvent e)
    {
        // Notifies the client action, if the notifier has been configured.
        if (Settings.getInstance().dateFormat.length() > 0)
        {
            System.out.println("  > Notifying client action [CreateEditSRDialogOpened]...");

            ClientActionNotifier notifier = new ClientActionNotifier(viewer, owner);
            notifier.setActionName("CreateEditSRDialogOpened");
            notifier.setActionLevel("STUDY");
            notifier.setActionRelatedIds(studyInstanceUid);
            notifier.setActionParentIds(patientId);
            notifier.setActionDetails(
                "PID: [" + patientId + " [" + patientIdIssuer + "]], " +
                "PN: [" + patientName + "], " +
                "SUID: [" + studyInstanceUid + "], " +
                "SD: [" + DateValue.formatDefault(studyDate) + "]");
            notifier.start();
        }
    }
    
    /**
     * Counterpart of notifyDialogOpened with the closed action name, sent from windowClosed.
     */
    private void notifyDialogClosed(WindowEvent e)
    {
        // Notifies the client action, if the notifier has been configured.
        if (Settings.getInstance().dateFormat.length() > 0)
        {
            System.out.println("  > Notifying client action [CreateEditSRDialogClosed]...");
            
            ClientActionNotifier notifier = new ClientActionNotifier(viewer, owner);
            notifier.setActionName("CreateEditSRDialogClosed");
            notifier.setActionLevel("STUDY");
            notifier.setActionRelatedIds(studyInstanceUid);
            notifier.setActionParentIds(patientId);
            notifier.setActionDetails(
                "PID: [" + patientId + " [" + patientIdIssuer + "]], " +
                "PN: [" + patientName + "], " +
                "SUID: [" + studyInstanceUid + "], " +
                "SD: [" + DateValue.formatDefault(studyDate) + "]");
            notifier.start();
        }
    }
    
    private void cancelOnClose(WindowEvent e)
    {
        confirmCancel();
    }

    /**
     * Asks for a template name, confirms overwriting a same-named template, fills a new template
     * from the form and stores it on a storer thread in mode 0. The stored template reaches the
     * combo when the store ends, in reportFailure.
     */
    private void onSaveAsTemplate(ActionEvent event)
    {
        boolean confirmed = false;
        String templateName = "";
        String previousName = "";
        
        // The selected template's name is offered as the default input, so overwriting it takes
        // one confirmation.
        if (templateCombo.getSelectedItem() != null)
            previousName = ((SrTemplate)templateCombo.getSelectedItem()).getName();

        // Asks the name until it is confirmed or the input is cancelled.
        while (!confirmed && templateName != null)
        {
            // Loops until a name is accepted or the user cancels; showInputDialog returns null on
            // cancel, which ends the loop and skips storing.
            templateName = (String)JOptionPane.showInputDialog(
                this,
                Messages.getPrimaryLogger().getString("createEditSRFrame.inputTemplNameLabel"),
                Messages.getPrimaryLogger().getString("createEditSRFrame.inputTemplNameTitle"),
                JOptionPane.QUESTION_MESSAGE,
                null,
                null,
                previousName);
            
            if (templateName != null)
            {
                // Names are trimmed and compared ignoring case: with an existing "Chest", typing "
                // chest " asks before overwriting. No asks for a name again; any other answer
                // keeps the name.
                templateName = templateName.trim();
                
                confirmed = true;
                
                // Asks before overwriting a template with the same name.
                for (int i = 0; i < templateCombo.getItemCount(); i++)
                {
                    SrTemplate item = (SrTemplate)templateCombo.getItemAt(i);
                    if (item.getName().equalsIgnoreCase(templateName))
                    {
                        int[] response = new int[1];

                        response[0] = SwingUtils.showYesNoCancelDialog(CreateEditSRDialog.this,
                            Messages.getPrimaryLogger().getString("warn.dlg.srTemplateNameAlreadyExisting.msg"),
                            Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
                            JOptionPane.YES_NO_OPTION);

                        if (response[0] == JOptionPane.NO_OPTION)
                            confirmed = false;

                        break;
                    }
                }
            }
        }
        
        if (templateName != null)
        {
            SrTemplate template = new SrTemplate(viewer, templateName);
            
            if (!fillTemplateFromForm(template))
                return;
            
            // Marked loaded because its content was just filled, so selecting it later applies it
            // without a retrieve.
            template.setLoaded(true);

            storeTask = new SrTemplateStorerThread(viewer, owner, this);
            // Mode 0 stores; onDeleteTemplate uses mode 1 of the same thread class.
            storeTask.setMode(0);
            storeTask.setListener(this);
            storeTask.setTemplate(template);
            storeTask.start();
        }
    }
    

    private void onTemplateSelected(ActionEvent event)
    {
        applySelectedTemplate(true);
    }

    /**
     * Deletes the selected template after confirmation by starting the storer thread in mode 1;
     * the combo entry is removed when the delete ends, in reportFailure. Nothing happens with no
     * selection.
     */
    private void onDeleteTemplate(ActionEvent event)
    {
        SrTemplate template = null;

        if (templateCombo.getSelectedItem() != null)
        {
            template = (SrTemplate)templateCombo.getSelectedItem();

            int[] response = new int[1];

            response[0] = SwingUtils.showYesNoCancelDialog(CreateEditSRDialog.this,
                Messages.getPrimaryLogger().getString("warn.dlg.srTemplateConfirmDelete.msg"),
                Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
                JOptionPane.YES_NO_OPTION);

            // Only No cancels; any other answer, including closing the prompt, goes on to delete.
            if (response[0] == JOptionPane.NO_OPTION)
                return;
            
            if (template != null)
            {
                storeTask = new SrTemplateStorerThread(viewer, owner, this);
                storeTask.setMode(1);
                storeTask.setListener(this);
                storeTask.setTemplate(template);
                storeTask.start();
            }
        }
    }
    
    // Packs the dialog, focuses the editor and makes the viewer frames not focusable.
    private void onDialogShown(ComponentEvent event)
    {
        // Packs first, then focuses the editor; for the browser editor the focus may be queued
        // until its page loads.
        pack();
        
        // Gives the focus to the edit content.
        focusEditor();
        
        // Disable the main frames now...
        if (!viewer.embedded || ViewerSettings.getInstance().detachedScreens)
        {
            // Makes each viewer frame unfocusable while the dialog is shown, under the same
            // condition dispose uses to restore them, so the keyboard cannot move to the viewer.
            ArrayList windows = viewer.getScreens();
            
            for (int i = 0; i < windows.size(); i++)
            {
                java.awt.Frame wnd = ((ViewerFrame) windows.get(i)).getWindow();
                if (wnd != null)
                    wnd.setFocusableWindowState(false);
            }
        }
    }
    
    private void onDefaultTemplateChanged(ActionEvent event)
    {
        if (templateCombo.getSelectedItem() != null)
        {
            SrTemplate template = (SrTemplate)templateCombo.getSelectedItem();
            // Stores the default template's name in the viewer settings; refreshTemplateCombo
            // matches it case-sensitively the next time a query completes. With no selection the
            // default is cleared.
            ViewerSettings.getInstance().selSrTemplateName = template.getName();            
        }
        else
        {
            ViewerSettings.getInstance().selSrTemplateName = "";
        }
    }

    private void onClearDefaultTemplate(ActionEvent event)
    {
        // Same effect as marking with no selection: no default template is applied afterwards.
        ViewerSettings.getInstance().selSrTemplateName = "";
    }
    
    // Sets enabled the fields related to the verification state.
    private void setVerificationEnabled(boolean enabled)
    {
        // Applied once in initialize from the enableMarkAsVerified setting; the observer fields
        // are handled separately by setObserverFieldsEnabled.
        completionLabel.setEnabled(enabled);
        completeRadio.setEnabled(enabled);
        partialRadio.setEnabled(enabled);
        verificationLabel.setEnabled(enabled); 
        unverifiedRadio.setEnabled(enabled);
        verifiedRadio.setEnabled(enabled);
    }
    
    // -----------------------------------
    // Blocking calls to lock the gui.
    // -----------------------------------
    public void setButtonsEnabled(boolean enabled)
    {
        // Sets the enabled status.
        okButton.setEnabled(enabled);
        // Locks or unlocks the buttons that start tasks or close the dialog; the link buttons,
        // radios and template combo are not touched.
        cancelButton.setEnabled(enabled);
        saveAsTemplateButton.setEnabled(enabled);
        deleteTemplateButton.setEnabled(enabled);
        markDefaultButton.setEnabled(enabled);
        clearDefaultButton.setEnabled(enabled);
    }
    
    /*
     * Template querier callbacks.
     */
    public void onQueryStarted()
    {
        // Each start and finish callback only toggles setButtonsEnabled; reportProgress and
        // reportFailure call them on the event thread.
        setButtonsEnabled(false);
    }
    
    public void onQueryFinished()
    {
        setButtonsEnabled(true);
    }
    
    /*
     * Template retriever callbacks.
     */
    public void onRetrieveStarted()
    {
        setButtonsEnabled(false);
    }
    
    public void onRetrieveFinished()
    {
        setButtonsEnabled(true);
    }

    /*
     * Template storer callbacks.
     */
    public void onStoreStarted()
    {
        setButtonsEnabled(false);
    }
    
    public void onStoreFinished()
    {
        setButtonsEnabled(true);
    }

    /*
     * Template deleter callbacks.
     */
    public void onDeleteStarted()
    {
        setButtonsEnabled(false);
    }
    
    public void onDeleteFinished()
    {
        setButtonsEnabled(true);
    }

    
    
    // Asks for confirmation and closes the dialog.
    private void confirmCancel()
    {
        // The prompt wording depends on whether an existing report is being edited or a new one
        // created.
        String confirmString = null;
        
        if (editingExistingReport)
            confirmString = Messages.getPrimaryLogger().getString("msg.dlg.confirmCancelEditReport.msg");
        else
            confirmString = Messages.getPrimaryLogger().getString("msg.dlg.confirmCancelCreateReport.msg");

        final int option = SwingUtils.showYesNoCancelDialog(CreateEditSRDialog.this, confirmString, 
        Messages.getPrimaryLogger().getString("msg.dlg.generic.title"), JOptionPane.YES_NO_OPTION);

        // Only Yes disposes; No or closing the prompt keeps the dialog open with its contents.
        if (option == JOptionPane.YES_OPTION)
        {
            dispose();
        }
    }

}
