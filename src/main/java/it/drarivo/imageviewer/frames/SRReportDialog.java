/*
 * Shows a structured report as HTML in an embedded browser tab and in a read-only HTML text pane,
 * and lets the user switch rendering templates, print and edit print preferences. The constructor
 * starts browser-engine preparation on its own thread. EnginePreparationListener then calls
 * createBrowserView on the event thread, which sets browserReady. The first doLayout waits for
 * that flag before starting TemplateLoadTask, which fills templateCombo and calls showReport.
 * Later template changes and print-preference edits rerender through RegenerateReportTask, which
 * shares templates, selectedTemplate, reportSource, browserFrame and textPane with the dialog
 * through package-private fields.
 */
package it.drarivo.imageviewer.frames;

import app.viewer.AppState;
import app.viewer.BrowserConfig;
import app.viewer.BrowserEngineManager;
import app.viewer.ClientSettings;
import app.viewer.DateValue;
import app.viewer.DicomImage;
import app.viewer.DicomObject;
import app.viewer.FileEncoder;
import app.viewer.HtmlEscaper;
import app.viewer.HtmlReportVisitor;
import app.viewer.ImagingReport;
import app.viewer.Messages;
import app.viewer.PersonNameValue;
import app.viewer.ReportItem;
import app.viewer.SwingUtils;
import app.viewer.Study;
import app.viewer.StringUtils;
import app.viewer.TabbedBrowserPanel;
import app.viewer.TimeElement;
import app.viewer.ViewerFrame;
import app.viewer.ViewerSettings;
import app.viewer.WebBrowserPanel;

import com.kitfox.svg.app.beans.SVGIcon;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsFunctionCallback;
import com.teamdev.jxbrowser.js.JsObject;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.structuredreport.RenderingTemplateLoader;
import it.drarivo.imageviewer.structuredreport.SRHtmlRenderer;
import it.drarivo.imageviewer.structuredreport.SRRenderingTemplateXML;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.StringTokenizer;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import sun.awt.SunToolkit;

/**
 * The dialog is its own listener for the buttons, the combo, resizing, closing and text-pane
 * links. Each callback checks the event source before acting.
 */
public class SRReportDialog extends JDialog implements ActionListener, ComponentListener,    
    WindowListener, HyperlinkListener {
  // ui components  
  private JScrollPane scrollPane;
  /**
   * Read-only HTML copy of every rendered page, written by showReport and RegenerateReportTask.
   * Links activated in it reach hyperlinkUpdate.
   */
  JTextPane textPane;
  private JPanel contentPanel;
  private JPanel topPanel;
  private JLabel templateLabel;
  /**
   * Filled by TemplateLoadTask with only the templates that match reportSource. Index 0 is
   * selected with the listeners removed, so only later user changes reach onTemplateSelected.
   */
  JComboBox templateCombo;
  private JPanel buttonPanel;
  private JButton closeButton;
  private JButton printButton;
  private JButton printPrefsButton;

  private ViewerFrame parentFrame = null;
  /**
   * Makes doLayout start template loading only once, on the first layout pass.
   */
  private boolean layoutDone = false;
  /**
   * Set at the end of createBrowserView, after the view is in contentPanel. The doLayout timer
   * polls it.
   */
  private boolean browserReady = false;
  private ImageViewer imageViewer;

  /**
   * Stays null when the engine fails. In that case dispose neither releases tabs nor closes the
   * engine.
   */
  private TabbedBrowserPanel browserView;
  /**
   * First tab of browserView, null until createBrowserView runs. Every page load checks it, so the
   * text pane still gets the HTML when there is no browser.
   */
  WebBrowserPanel browserFrame;

  // data and dynamic components
  RenderingTemplateLoader templates;
  /**
   * Template passed to SRHtmlRenderer for ImagingReport sources. onTemplateSelected compares it by
   * identity.
   */
  SRRenderingTemplateXML selectedTemplate;
  ReportItem reportSource = null;
  
  // timers
  private Timer layoutTimer = null;
  
  public final static int widths[] = {1024, 1024, 1280, 1600, 1900, 2300};
  public final static int heights[] = {720, 720, 800, 950, 1050, 1400};

  
  /**
   * Non-modal, and created on the parent frame's window and graphics configuration. The order
   * matters. Components must exist before wrapWithWaitLayer, and the wait layer must be in place
   * before initBrowser, otherwise onStart finds no wait layer and shows nothing. The size comes
   * from the ClientSettings dimension that onComponentResized keeps updated.
   */
  public SRReportDialog(ImageViewer imageViewer, ViewerFrame parentFrame, ReportItem reportSource) {
    super(parentFrame.getWindow(), "", false, parentFrame.getGraphicsConfiguration());

    this.imageViewer = imageViewer;
    this.parentFrame = parentFrame;
    this.reportSource = reportSource;
    
    initComponents();
    SwingUtils.wrapWithWaitLayer(this);
    initBrowser();
    this.getRootPane().setDefaultButton(closeButton);
    setPreferredSize(ClientSettings.getInstance().getViewSRDlgSize());
    setSize(ClientSettings.getInstance().getViewSRDlgSize());
    SwingUtils.centerDialog(this);
  }
  
  /**
   * initEngine runs on its own thread so the constructor returns at once. The listener moves each
   * engine result back to the event thread.
   */
  private void initBrowser() {
    final EnginePreparationListener listener = new EnginePreparationListener(this);
    
    Runnable r =  new Runnable() {
      @Override
      public void run() {
        BrowserEngineManager.getInstance().initEngine(listener);
      }
    };
    
    Thread t = new Thread(r, "WebBrowserEnginePreparation");
    t.setPriority(Thread.NORM_PRIORITY);
    t.start();
  }
  
  /**
   * Called after engine initialization completed with success 
   */
  final void createBrowserView() {
    // Of the optional browser features, only the toolbar is enabled; the context menu, dev tools
    // and status bar are off.
    BrowserConfig config = new BrowserConfig();
    config.setContextMenuEnabled(false);
    config.setDevToolsEnabled(false);
    config.setStatusBarEnabled(false);
    config.setToolbarEnabled(true);
    
    browserView = BrowserEngineManager.getInstance().createView(parentFrame, null, config);
    // The report uses only the first tab.
    browserFrame = browserView.getTab(0);
    
    // Installs window.onbeforeprint and window.onafterprint handlers in the page's frame. They
    // disable the template combo and both print buttons while the page prints and re-enable them
    // afterwards, so the template and print settings cannot change mid-print.
    browserFrame.getBrowser().set(InjectJsCallback.class, params -> {
      JsObject window = (JsObject) params.frame().executeJavaScript("window");        
      window.putProperty("onbeforeprint", (JsFunctionCallback) (callArgs) -> {
        templateCombo.setEnabled(false);
        printPrefsButton.setEnabled(false);
        printButton.setEnabled(false);
        return null;
      });          
      window.putProperty("onafterprint", (JsFunctionCallback) (callArgs) -> {
        templateCombo.setEnabled(true);
        printPrefsButton.setEnabled(true);
        printButton.setEnabled(true);
        return null;
      });
      return InjectJsCallback.Response.proceed();
    });
    
    contentPanel.add(browserView, BorderLayout.CENTER);
    // Set only after the view is added, so loadTemplates never starts before browserFrame exists.
    browserReady = true;
  }
  
  @Override
  public void setVisible(boolean visibile) {
    // The bookmark manager is told that the SR view opens or closes before the window state
    // changes.
    if(visibile)
      imageViewer.getBookmarkManager().beginSrView();
    else imageViewer.getBookmarkManager().endSrView();
    
    super.setVisible(visibile);
    
    // Setting always-on-top briefly and then clearing it raises the dialog above other windows and
    // gives it focus without keeping it pinned.
    if(visibile) {
      this.setAlwaysOnTop(true);
      this.toFront();
      this.requestFocus();
      this.setAlwaysOnTop(false);
    }
  }

  @Override
  public void dispose() {
    // Runs on every dispose, both from the close button and from the window-close path.
    imageViewer.getBookmarkManager().endSrView();
    
    // The engine is shared through BrowserEngineManager. This view's tabs are released, and the
    // engine is closed only when no other open browser remains.
    if(browserView != null) {
      browserView.releaseTabs();
      
      if(!BrowserEngineManager.getInstance().hasOpenBrowsers())
        BrowserEngineManager.getInstance().closeEngine();
    }
    
    super.dispose();
  }

  @Override
  public void doLayout() {
    // Only the first layout pass starts template loading. Later passes go straight to
    // super.doLayout.
    if(!layoutDone) {
      layoutDone = true;

      if(browserReady) {
        // start initialization immediately
        loadTemplates();
        layoutTimer.stop();
      } else {
        // check again every 0.25 seconds until the browser is ready
        layoutTimer = new Timer(250, new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // While browserReady is false, this single-shot timer re-arms itself every 250 ms, so
            // template loading waits on createBrowserView. Once the flag is true, templates load
            // once and the timer stops.
            if(browserReady) {
              loadTemplates();
              layoutTimer.stop();
            } else layoutTimer.restart();
          }            
        });

        // A non-repeating timer plus restart gives a poll that re-arms only when the browser is
        // still not ready.
        layoutTimer.setRepeats(false);
        layoutTimer.start();
      }
    }

    super.doLayout();
  }

  /**
   * Centers this <code>Dialog</code> in the middle of the specified component.  If the component is <code>null</code>, or
   * is not currently showing, this <code>Dialog</code> is centered on the current screen.  Locations on multi-screen
   * systems are accommodated.
   *
   * @param c  the <code>Component</code> in which this <code>Dialog</code> is to be centered
   */
  @Override
  public void setLocationRelativeTo(Component c) {
    // Centers the dialog on the component, or on a screen, then clamps it onto that screen. For
    // example, with the invoker showing at (100,100) sized 800x600, a 1024x720 dialog and a
    // 0,0,1920x1080 screen: x = 100 + (800-1024)/2 = -12 and y = 100 + (600-720)/2 = 40. The
    // dialog fits vertically, and x is clamped to 0, giving (0,40).
    int x = 0;
    int y = 0;

    getGraphicsConfiguration().getBounds();
    Dimension invokerSize;
    Point invokerScreenLocation;
    Dimension frameSize = getSize();
    Rectangle windowBounds;

    // Search up parent hierarchy to find Frame or Dialog
    Window invoker = SunToolkit.getContainingWindow(c);
    // With no component or no containing window, the dialog centers on the local graphics
    // environment's center point, and the default screen's bounds are used for clamping.
    if ((c == null) || (invoker == null)) {
      // no parent, center on current screen
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      windowBounds = ge.getDefaultScreenDevice().getDefaultConfiguration().getBounds();

      Point centerPoint = ge.getCenterPoint();
      x = centerPoint.x - frameSize.width / 2;
      y = centerPoint.y - frameSize.height / 2;
    } else if (!c.isShowing()) {
      // invoker exists but not currently showing
      windowBounds = invoker.getGraphicsConfiguration().getBounds();

      // When the invoker exists but is not showing, the dialog centers on the bounds of the
      // invoker's screen.
      x = windowBounds.x + (windowBounds.width - frameSize.width) / 2;
      y = windowBounds.y + (windowBounds.height - frameSize.height) / 2;
    } else {
      // invoker on the screen
      windowBounds = invoker.getGraphicsConfiguration().getBounds();

      invokerSize = c.getSize();
      invokerScreenLocation = c.getLocationOnScreen();
      x = invokerScreenLocation.x + (invokerSize.width - frameSize.width) / 2;
      y = invokerScreenLocation.y + (invokerSize.height - frameSize.height) / 2;

      // If centering pushes the dialog past the screen bottom, it is pinned to the bottom and
      // moved beside the invoker instead. It goes to the right when the invoker's center lies in
      // the left half of the screen, otherwise to the left. For example, an invoker at x=100 with
      // width 400 on a screen starting at x=0 and 1920 wide has center 300, which is less than
      // 960, so x = 500.
      if(y + frameSize.height > windowBounds.y + windowBounds.height) {
        y = (windowBounds.y + windowBounds.height) - frameSize.height;
        if(invokerScreenLocation.x - windowBounds.x + (invokerSize.width / 2) < (windowBounds.width / 2)) {
          x = invokerScreenLocation.x + invokerSize.width;
        } else {
          x = invokerScreenLocation.x - frameSize.width;
        }
      }
    }

    // check to make sure dialog is within current device screen bounds
    if (y + frameSize.height > windowBounds.y + windowBounds.height)
      y = (windowBounds.y + windowBounds.height) - frameSize.height;
    // The top and left clamps come after the bottom and right ones, so a dialog larger than the
    // screen keeps its top-left corner on screen.
    if (y < windowBounds.y) y = windowBounds.y;

    if (x + frameSize.width > windowBounds.x + windowBounds.width)
      x = (windowBounds.x + windowBounds.width) - frameSize.width;
    if (x < windowBounds.x) x = windowBounds.x;

    setLocation(x, y);
  }
  
  /**
   * Templates are read and the first page rendered through TemplateLoadTask on a separate thread.
   * That task shows the wait layer and hands the UI work back to the event thread.
   */
  private void loadTemplates() {
    TemplateLoadTask task = new TemplateLoadTask(this);

    Thread t = new Thread(task, "SRTemplatesInitThread");
    t.setPriority(Thread.NORM_PRIORITY);
    t.start();
  }
  
  /**
   * Runs on the event thread, called inside TemplateLoadTask's invokeAndWait, and renders
   * synchronously there. ImagingReport sources use SRHtmlRenderer with selectedTemplate; any other
   * source uses HtmlReportVisitor with no template.
   */
  final void showReport() {
    String htmlBody = "";
    
    if(reportSource instanceof ImagingReport) {
      SRHtmlRenderer render = new SRHtmlRenderer(selectedTemplate);
      htmlBody = reportSource.render(render, AppState.getInstance().getStore().getPrimaryQueue());
    } else
      htmlBody = reportSource.render(HtmlReportVisitor.getInstance(), AppState.getInstance().getStore().getPrimaryQueue());

    String htmlPage = fillHeaderFooter(htmlBody);

    if(browserFrame != null) {
      try {
        // Each call writes a new file named SR_<unique id>.html under the session path's HTML
        // folder and loads it by its file URL.
        File htmlFile = new File(ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath() + "/HTML/SR_" + StringUtils.nextUniqueId() + ".html");
        
        // Creates the HTML folder the first time it is needed.
        if(!htmlFile.getParentFile().exists())
          htmlFile.getParentFile().mkdirs();
        
        PrintWriter htmlWriter = new PrintWriter(htmlFile);
        htmlWriter.write(htmlPage);
        htmlWriter.close();
        
        browserFrame.getBrowser().navigation().loadUrl(htmlFile.toURI().toURL().toString());
      } catch(Throwable th) {
        th.printStackTrace();
      }
    }
    
    // Setting the caret to 0 puts the text pane at the top of the new page.
    textPane.setText(htmlPage);
    textPane.setCaretPosition(0);
  }
  
  /**
   * Does the same rendering as showReport, but on the SRHTMLGeneratorThread. The file write, the
   * browser load and the text-pane update go back to the event thread inside RegenerateReportTask.
   */
  private void regenerateReport() {
    RegenerateReportTask task = new RegenerateReportTask(this);

    Thread t2 = new Thread(task, "SRHTMLGeneratorThread");
    t2.setPriority(Thread.NORM_PRIORITY);
    t2.start();
  }
  
  /**
   * Replaces the SRFIELD_ placeholders in a rendered page with header and footer values from
   * ViewerSettings. A disabled part gets "none" and an empty value; an enabled part gets "inline"
   * and its escaped text or image data URI. Heights are inserted as plain numbers. For example,
   * header text on and footer image off give SRFIELD_HEADER_TEXT_ENABLED → inline,
   * SRFIELD_FOOTER_IMG_ENABLED → none and SRFIELD_FOOTER_IMG_SRC → empty.
   */
  String fillHeaderFooter(String htmlPage) {
    String finalPage = htmlPage;
    
    try {
      String headerText = "";
      String headerText_enabled = "none";
      String headerImg = "";
      String headerImg_enabled = "none";
      String footerText = "";
      String footerText_enabled = "none";
      String footerImg = "";
      String footerImg_enabled = "none";

      // Patient tags are filled before escaping, so the values taken from the report are
      // HTML-escaped along with the configured text.
      if(ViewerSettings.getInstance().srHeaderTextEnabled) {
        headerText_enabled = "inline";
        headerText = HtmlEscaper.escape(fillPatientTags(ViewerSettings.getInstance().srHeaderText));
      }

      // A configured image path that does not exist yields an empty source; see imageToDataUri.
      if(ViewerSettings.getInstance().srHeaderImgEnabled) {
        headerImg_enabled = "inline";
        headerImg = imageToDataUri(ViewerSettings.getInstance().srHeaderImgPathname);
      }

      if(ViewerSettings.getInstance().srFooterTextEnabled) {
        footerText_enabled = "inline";
        footerText = HtmlEscaper.escape(fillPatientTags(ViewerSettings.getInstance().srFooterText));
      }

      if(ViewerSettings.getInstance().srFooterImgEnabled) {
        footerImg_enabled = "inline";
        footerImg = imageToDataUri(ViewerSettings.getInstance().srFooterImgPathname);
      }
      
      // Order matters. A plain name can be a prefix of a longer one; for example, replacing
      // SRFIELD_HEADER_TEXT first would also rewrite SRFIELD_HEADER_TEXT_ENABLED. The text
      // _ENABLED lines must stay before their value lines, for the header and footer alike.
      finalPage = finalPage.replace("SRFIELD_HEADER_HEIGHTMM",      "" + ViewerSettings.getInstance().srHeaderTotalHeight);
      finalPage = finalPage.replace("SRFIELD_HEADER_TEXT_ENABLED",  headerText_enabled);
      finalPage = finalPage.replace("SRFIELD_HEADER_TEXT",          headerText);
      finalPage = finalPage.replace("SRFIELD_HEADER_IMG_SRC",       headerImg);
      finalPage = finalPage.replace("SRFIELD_HEADER_IMG_HEIGHTMM",  "" + ViewerSettings.getInstance().srHeaderImgHeight);
      finalPage = finalPage.replace("SRFIELD_HEADER_IMG_ENABLED",   headerImg_enabled);
      finalPage = finalPage.replace("SRFIELD_FOOTER_HEIGHTMM",      "" + ViewerSettings.getInstance().srFooterTotalHeight);
      finalPage = finalPage.replace("SRFIELD_FOOTER_TEXT_ENABLED",  footerText_enabled);
      finalPage = finalPage.replace("SRFIELD_FOOTER_TEXT",          footerText);
      finalPage = finalPage.replace("SRFIELD_FOOTER_IMG_SRC",       footerImg);
      finalPage = finalPage.replace("SRFIELD_FOOTER_IMG_HEIGHTMM",  "" + ViewerSettings.getInstance().srFooterImgHeight);
      finalPage = finalPage.replace("SRFIELD_FOOTER_IMG_ENABLED",   footerImg_enabled);
    } catch(Exception ex) {
      ex.printStackTrace();
    }
    
    return finalPage;
  }
  
  /**
   * Swaps bracketed tags in the configured header or footer text for values computed from
   * reportSource. Each tag takes the local variable of the matching name: dates go through
   * DateValue.formatDefault and the time through TimeElement.formatTime. With no report source,
   * the text comes back unchanged.
   */
  private String fillPatientTags(String srcText) {
    String finalText = srcText;
    
    if(reportSource == null)
      return srcText;
    
    String patientName        = PersonNameValue.formatPersonName(reportSource.getStudyDate());
    String patientID          = reportSource.getStudyTime();
    String patientDOB         = DateValue.formatDefault(reportSource.getInstitution());
    String studyDescription   = reportSource.getInstanceNumber();
    String studyDate          = DateValue.formatDefault(reportSource.getSeriesUid());
    String studyTime          = TimeElement.formatTime(reportSource.getSeriesNumber());
    String accNumber          = reportSource.getSoftwareVersion();
    String studyUid           = reportSource.getInstanceUid();
    String modality           = reportSource.getSopClass();
    String seriesDescription  = reportSource.getSourceName();
    
    // The brackets are escaped so each tag matches literally, and replaceAll substitutes every
    // occurrence.
    finalText = finalText.replaceAll("\\[PATIENTNAME\\]", patientName);
    finalText = finalText.replaceAll("\\[PATIENTID\\]", patientID);
    finalText = finalText.replaceAll("\\[PATIENTBIRTHDATE\\]", patientDOB);
    finalText = finalText.replaceAll("\\[STUDYDESCR\\]", studyDescription);
    finalText = finalText.replaceAll("\\[STUDYDATE\\]", studyDate);
    finalText = finalText.replaceAll("\\[STUDYTIME\\]", studyTime);
    finalText = finalText.replaceAll("\\[ACCNUMBER\\]", accNumber);
    finalText = finalText.replaceAll("\\[STUDYUID\\]", studyUid);
    finalText = finalText.replaceAll("\\[MODALITY\\]", modality);
    finalText = finalText.replaceAll("\\[SERIESDESCR\\]", seriesDescription);
    
    return finalText;
  }
  
  /**
   * Turns an image file into a data URI for the header or footer. For example, "logo.PNG" becomes
   * "data:image/png;base64," followed by the file's Base64 content. A file that does not exist
   * yields an empty string.
   */
  private String imageToDataUri(String imageFile) throws IOException {
    String finalData = "";
    File f = new File(imageFile);
    
    if(f.exists()) {
      String imageType = "data:";
      
      // Extension checks ignore case. An extension not listed leaves the result as
      // "data:base64,..." with no media type.
      if(imageFile.toLowerCase().endsWith(".png"))
        imageType += "image/png;";
      else if(imageFile.toLowerCase().endsWith(".gif"))
        imageType += "image/gif;";
      else if(imageFile.toLowerCase().endsWith(".jpg"))
        imageType += "image/jpeg;";
      else if(imageFile.toLowerCase().endsWith(".bmp"))
        imageType += "image/bmp;";
      else if(imageFile.toLowerCase().endsWith(".tif"))
        imageType += "image/tiff;";
      
      String base64 = imageType + "base64,";
      finalData = base64 + FileEncoder.toBase64(f.getAbsolutePath());
    }
    
    return finalData;
  }
  
  /**
   * Handles activated links in the text pane that point at a referenced image, and shows that
   * image alone in its study's display.
   */
  @Override
  public void hyperlinkUpdate(HyperlinkEvent ev) {
    if(ev.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      URL L = ev.getURL();
      
      if(L != null) {
        String linkStr = L.toString();
        
        if(linkStr.startsWith("file://ImgSOPInstUID-")) {
          linkStr = linkStr.substring("file://ImgSOPInstUID-".length());
          
          // For example, "1.2.3-2" gives the UID "1.2.3" and frame "2".
          StringTokenizer toks = new StringTokenizer(linkStr, "-");
          String sopInstUID = toks.nextToken();
          String frameNumber = toks.nextToken();
          int frameNum = 1;

          if(frameNumber.length() > 0) {
            try {
              // Text from a backslash onward is dropped, so "2\5" parses as frame 2.
              int backSlash = frameNumber.indexOf('\\');

              if(backSlash >= 0)
                frameNumber = frameNumber.substring(0, backSlash);

              // If parsing fails, the error is logged and the frame stays at 1.
              frameNum = Integer.parseInt(frameNumber);
            } catch(Exception nfEx) {
              nfEx.printStackTrace();
            }
          }
          
          boolean found = false;
          
          // Scans every image in the primary queue for the SOP instance UID with a zero-based
          // index equal to frameNum - 1. The loop continues after a match, so each matching image
          // is shown in turn.
          for(DicomImage img : AppState.getInstance().getStore().getPrimaryQueue().collectImages()) {
            DicomObject io = img.getDataset();
            
            if(io != null && io.getSopInstanceUidCached().equals(sopInstUID) && img.getIndex() == (frameNum - 1)) {
              found = true;
              Study parentStudy = img.getSeries().getStudy();
              DisplayItem parentDItem = parentFrame.getImagePanel().getStudyPanel(parentStudy);

              // Other screens are searched only when they are main screens, stopping at the first
              // study panel found.
              if(parentDItem == null) {
                // search for a parent study on a different monitor
                for(int j = 0; j < imageViewer.getScreenCount() && parentDItem == null; j++) {
                  if(imageViewer.getScreenAt(j).isMainScreen())
                    parentDItem = imageViewer.getScreenAt(j).getImagePanel().getStudyPanel(parentStudy);
                }
              }

              if(parentDItem != null) {
                // When the study display is already a single 1x1 tile showing this exact image,
                // nothing changes.
                if(parentDItem.getRowCount() == 1 && parentDItem.getColumnCount() == 1 && parentDItem.getTile(0).getRows() == 1 && parentDItem.getTile(0).getColumns() == 1) {
                  DicomImage currImg = parentDItem.getTile(0).getPanel(0).getImage();
                  
                  if(currImg != null && currImg.equals(img))
                    return;
                }
                
                // Collapses the study display to one tile with one panel before showing the image
                // there.
                parentDItem.setGridSize(1, 1);
                parentDItem.setTileGridSize(1, 1);
                parentDItem.getTile(0).showImage(img, 0, 1.0f, true, true, true);
              }
            }
          }
          
          // No image in the queue matched the link, so the user gets a warning.
          if(!found) {
            SwingUtils.showInfoDialog(
                parentFrame,
                Messages.getPrimaryLogger().getString("warn.dlg.linkedImageNotFound.msg"),
                Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
                JOptionPane.WARNING_MESSAGE);
          }
        }
      }
    }
  }
  
  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {

    // Builds all Swing components and layouts. The constructor afterwards replaces the packed size
    // with the saved one.
    scrollPane = new JScrollPane();
    textPane = new JTextPane();
    contentPanel = new JPanel();
    topPanel = new JPanel();
    templateLabel = new JLabel();
    templateCombo = new JComboBox<>();
    buttonPanel = new JPanel();
    closeButton = new JButton();
    printButton = new JButton();
    printPrefsButton = new JButton();

    // The text pane renders HTML read-only and reports link activations to hyperlinkUpdate.
    textPane.setEditable(false);
    textPane.setContentType("text/html");
    textPane.addHyperlinkListener(this);
    scrollPane.setViewportView(textPane);

    // The window is not closed by Swing itself. windowClosing routes the close through
    // onDialogClosing and dispose.
    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    setTitle(Messages.getPrimaryLogger().getString("viewSRFrame.frameTitle"));
    addComponentListener(this);
    addWindowListener(this);

    contentPanel.setLayout(new java.awt.BorderLayout());

    templateLabel.setText(Messages.getPrimaryLogger().getString("viewSRFrame.reportTemplate"));

    // The combo's popup list uses a heavyweight window rather than a lightweight one.
    templateCombo.setLightWeightPopupEnabled(false);
    templateCombo.addActionListener(this);

    // The combo stretches with the dialog from a preferred width of 630, beside its label.
    GroupLayout topPanelLayout = new GroupLayout(topPanel);
    topPanel.setLayout(topPanelLayout);
    topPanelLayout.setHorizontalGroup(
      topPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(topPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(templateLabel)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(templateCombo, 0, 630, Short.MAX_VALUE)
        .addContainerGap())
    );
    topPanelLayout.setVerticalGroup(
      topPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(topPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(topPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(templateLabel)
          .addComponent(templateCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );

    contentPanel.add(topPanel, java.awt.BorderLayout.PAGE_START);

    closeButton.setText(Messages.getPrimaryLogger().getString("viewSRFrame.closeCaption"));
    closeButton.addActionListener(this);

    SVGIcon printIcon = SwingUtils.loadSvgIcon("Printer.svg");
    SwingUtils.resizeSvgIcon(printIcon, SwingUtils.getButtonSize());
    printButton.setIcon(printIcon);

    printButton.setText(Messages.getPrimaryLogger().getString("viewSRFrame.printCaption"));
    printButton.addActionListener(this);

    printPrefsButton.setText(Messages.getPrimaryLogger().getString("viewSRFrame.printPrefsCaption"));
    printPrefsButton.addActionListener(this);

    GroupLayout buttonPanelLayout = new GroupLayout(buttonPanel);
    buttonPanel.setLayout(buttonPanelLayout);
    // The print buttons sit on the left and close on the right, separated by a gap that starts at
    // 397 and can grow.
    buttonPanelLayout.setHorizontalGroup(
      buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(GroupLayout.Alignment.TRAILING, buttonPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(printButton)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(printPrefsButton)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 397, Short.MAX_VALUE)
        .addComponent(closeButton)
        .addContainerGap())
    );

    // Both print buttons share one width.
    buttonPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {printButton, printPrefsButton});

    buttonPanelLayout.setVerticalGroup(
      buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(buttonPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(closeButton)
          .addComponent(printButton)
          .addComponent(printPrefsButton))
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );

    // All three buttons share one height.
    buttonPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {closeButton, printButton, printPrefsButton});

    contentPanel.add(buttonPanel, java.awt.BorderLayout.PAGE_END);

    getContentPane().add(contentPanel, java.awt.BorderLayout.CENTER);

    pack();
  }

  /**
   * Dispatches by event source. Events from any other source are ignored.
   */
  @Override 
  public void actionPerformed(ActionEvent e) {
    if(e.getSource() == templateCombo) {
      onTemplateSelected(e);
    } else if(e.getSource() == closeButton) {
      onCloseClicked(e);
    } else if(e.getSource() == printButton) {
      onPrintClicked(e);
    } else if(e.getSource() == printPrefsButton) {
      onPrintPrefsClicked(e);
    }
  }
  
  @Override 
  public void componentHidden(ComponentEvent e) {
  }
  
  @Override 
  public void componentMoved(ComponentEvent e) {
  }
  
  /**
   * Only resizes of the dialog itself are saved.
   */
  @Override 
  public void componentResized(ComponentEvent e) {
    if(e.getSource() == this) {
      onComponentResized(e);
    }
  }
  
  @Override 
  public void componentShown(ComponentEvent e) {
  }
  
  @Override 
  public void windowActivated(WindowEvent e) {
  }
  
  @Override 
  public void windowClosed(WindowEvent e) {
  }
  
  /**
   * Because of DO_NOTHING_ON_CLOSE, this is the only path from the window's close control to
   * dispose.
   */
  @Override 
  public void windowClosing(WindowEvent e) {
    if(e.getSource() == this) {
      onDialogClosing(e);
    }
  }
  
  @Override 
  public void windowDeactivated(WindowEvent e) {
  }
  
  @Override 
  public void windowDeiconified(WindowEvent e) {
  }
  
  @Override 
  public void windowIconified(WindowEvent e) {
  }
  
  @Override 
  public void windowOpened(WindowEvent e) {
  }

  private void onCloseClicked(ActionEvent evt) {
    this.dispose();
  }

  /**
   * The buttons are disabled around the print call. If the browser has no main frame, or no
   * browser exists, nothing prints.
   */
  private void onPrintClicked(ActionEvent evt) {
    printButton.setEnabled(false);
    printPrefsButton.setEnabled(false);
    closeButton.setEnabled(false);
    
    // print HTML content
    if(browserFrame != null)
      browserFrame.getBrowser().mainFrame().ifPresent(Frame::print);
    
    printButton.setEnabled(true);
    printPrefsButton.setEnabled(true);
    closeButton.setEnabled(true);
  }

  private void onDialogClosing(WindowEvent evt) {
    dispose();
  }

  /**
   * regenerateReport runs as soon as setVisible returns, so the page picks up the current header
   * and footer settings.
   */
  private void onPrintPrefsClicked(ActionEvent evt) {
    PrintPreferencesDialog dlg = new PrintPreferencesDialog(imageViewer, this.parentFrame, this);
    dlg.setVisible(true);
    
    regenerateReport();
  }

  /**
   * Compared by identity. Reselecting the current template does not rerender.
   */
  private void onTemplateSelected(ActionEvent evt) {
    SRRenderingTemplateXML templ = (SRRenderingTemplateXML)templateCombo.getSelectedItem();
    
    if(templ != selectedTemplate) {
      selectedTemplate = templ;
      regenerateReport();
    }
  }

	/**
	 * Writes into the Dimension held by ClientSettings instead of replacing it, so the next
	 * SRReportDialog constructor opens at this size.
	 */
	private void onComponentResized(ComponentEvent e) {
		Dimension size = this.getSize();
		ClientSettings.getInstance().getViewSRDlgSize().setSize(size);
	}
}
