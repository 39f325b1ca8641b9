package it.drarivo.imageviewer.frames;

import app.viewer.AppState;
import app.viewer.Messages;
import app.viewer.SwingUtils;
import app.viewer.ViewerFrame;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Dialog box that displays decoding errors as HTML.
 */
public class ErrorDialog extends JDialog {


    private ImageViewer imageViewer = null;
    private ViewerFrame parent = null;

    // set to 0 once the dialog has been confirmed with the OK button
    private int result = 1;

    // the HTML of the error to display in the dialog box.
    private String errorHtml = "";

    // the heading of the dialog
    private JLabel headingLabel = new JLabel();
    // the icon to display
    private JLabel iconLabel = new JLabel();
    // details pane
    private JEditorPane detailsPane = new JEditorPane();
    // ok button
    private JButton okButton = new JButton();


    /**
     * Create a new error dialog that displays the given HTML code.
     * @param html the HTML code to display
     */
    public ErrorDialog(ImageViewer imageViewer, ViewerFrame parent, String html) {

        // The third argument makes the dialog modal, so a caller showing it blocks until it is
        // hidden; the title comes from AppState while the rest of the text comes from the primary
        // logger.
        super(parent.getWindow(), AppState.getInstance().current.getString("err.dlg.decodingErrorsFrame.title"), true);

        this.imageViewer = imageViewer;
        this.parent = parent;
        this.errorHtml = html;

        // Window events must be enabled for processWindowEvent below to receive WINDOW_CLOSING.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        // A failure while building the UI is only printed, so the dialog can still be shown with
        // whatever parts were built before the exception.
        try  {
            buildUi();
        }
        catch(Exception ex)  {
            ex.printStackTrace();
        }
    }


    private void buildUi() throws Exception {

        // set the size of the frame
        setSize(600, 450);
        setResizable(true);

        // top-level panel that contains the icon + the content panel.
        JPanel topPanel = new JPanel();
        imageViewer.configurePanel(topPanel, "err.dlg.decodingErrorsFrame.frameTitle", null);
        // panel that contains the textual message (heading and details).
        JPanel infoPanel = new JPanel();
        // configure the heading
        imageViewer.configureLabel(headingLabel, "err.dlg.decodingErrorsFrame.headingLabel", null, null, null, false);
        // The heading is wrapped in html tags so the label renders the line breaks between the two
        // localized strings.
        headingLabel.setText("<html>" +
                Messages.getPrimaryLogger().getString("err.dlg.decodingErrorsFrame.headingLabel") +
                "<br><br>" +
                Messages.getPrimaryLogger().getString("err.dlg.decodingErrorsFrame.detailsHeadingLabel") +
        "</html>");
        // configure the large icon
        SVGIcon errorIcon = SwingUtils.loadSvgIcon("Error.svg");
        // The error icon is scaled to the toolbar size rather than its native SVG size.
        SwingUtils.resizeSvgIcon(errorIcon, SwingUtils.getToolbarSize());
        iconLabel.setIcon(errorIcon);

        detailsPane.setFont(SwingUtils.defaultFont);
        // Without this property the HTML pane ignores the font set above and uses its own
        // stylesheet default.
        detailsPane.putClientProperty(
                "JEditorPane.honorDisplayProperties", Boolean.TRUE);
        detailsPane.setEditable(false);
        // The content type must be set before setText, otherwise the error HTML is shown as raw
        // markup.
        detailsPane.setContentType("text/html");
        detailsPane.setText(errorHtml);

        // add the html pane within a scrollable content pane
        JScrollPane scrollPane = new JScrollPane(detailsPane);

        // set the button properties
        imageViewer.configureButton(okButton, "err.dlg.decodingErrorsFrame.okCaption", null, null, null, true, true, null);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOkClicked(e);
            }});

        // layout the info panel
        infoPanel.setLayout(new BorderLayout(5, 5));

        infoPanel.add(headingLabel, BorderLayout.NORTH);
        infoPanel.add(scrollPane, BorderLayout.CENTER);
        infoPanel.add(okButton, BorderLayout.SOUTH);

        // layout the top panel
        topPanel.setLayout(new BorderLayout(10, 0));
        topPanel.add(iconLabel, BorderLayout.WEST);
        topPanel.add(infoPanel, BorderLayout.CENTER);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(topPanel, BorderLayout.CENTER);

        // center the dialog.
        SwingUtils.centerDialog(this);

        okButton.setDefaultCapable(true);
        // Pressing Enter anywhere in the dialog triggers OK, which sets result to 0; closing the
        // window keeps result at 1.
        getRootPane().setDefaultButton(okButton);
    }


    /**
     * Called when the OK button is clicked.
     */
    public void onOkClicked(ActionEvent event) {
        // Only the OK path clears result, so 0 means confirmed and 1 means dismissed by closing
        // the window.
        result = 0;
        setVisible(false);
    }




    @Override
    protected void processWindowEvent(WindowEvent e)  {
        // The superclass call runs first so registered window listeners see the event before the
        // dialog hides itself.
        super.processWindowEvent(e);

        // nothing to do when the window is activated.
        if (e.getID() == WindowEvent.WINDOW_ACTIVATED)  {
        }

        // If the window is being closed, hide the window.
        if (e.getID() == WindowEvent.WINDOW_CLOSING)  {
            // Hiding rather than disposing keeps the instance reusable and leaves result
            // untouched.
            setVisible(false);
        }
    }
}
