/*
 * Shows, on a page of the share dialog, the access data for a finished share in two titled boxes:
 * one for the sender and one for the recipient. Each row holds a caption, a value and, in most
 * rows, a copy-to-clipboard button. markInitialized builds the widgets with initComponents and
 * then fills them with populateFields, which reads the dialog's ShareOp. pageEventFired fills them
 * again when the page event with ID 3199 arrives. The two share URLs are also kept in fields, so
 * the URL buttons can open them in a browser and the copy buttons can put them on the system
 * clipboard.
 */
package app.viewer;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.swing.JideButton;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class DropboxSharePanel2 extends SharePanel {
    /**
     * One icon, loaded once per class and shared by every copy button of every panel instance, so
     * any change to it shows on all of them at once.
     */
    private static SVGIcon copyIcon = SwingUtils.loadSvgIcon("Duplicate.svg");
    static {
        // Runs once when the class loads and gives the shared icon a square preferred size, with
        // the common button size as both width and height, so every copy button is laid out around
        // an icon of the same dimensions.
        copyIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(),
                SwingUtils.getButtonSize()));
    }

    /**
     * Sender link built by populateFields. It is kept apart from the button text because
     * copySenderUrl and openSenderUrl read this field. It is null until populateFields has run.
     */
    private String shareUrl;
    /**
     * Recipient link, built from the same share operation id as the sender link but with the
     * recipient account email. It is null until populateFields has run.
     */
    private String recipientUrl;

    /**
     * Only forwards to SharePanel; no widget exists yet, since they are created later in
     * markInitialized.
     */
    public DropboxSharePanel2(ImageViewer viewer, ShareDialog dialog) {
        super(viewer, dialog);
    }

    /**
     * Order matters: initComponents must create the labels and buttons before populateFields
     * writes into them, or those field references are still null. The superclass call comes last,
     * so the panel is marked initialized only after it is built and filled.
     */
    @Override
    public void markInitialized() {
        initComponents();
        populateFields();
        super.markInitialized();
    }

    /**
     * Reacts to one page event ID and ignores every other. On that event the navigation buttons
     * are refreshed and all values are reloaded from the dialog's current ShareOp, so data changed
     * since markInitialized is shown. This relies on markInitialized having already created the
     * widgets.
     */
    @Override
    public void pageEventFired(PageEvent event) {
        if (event.getID() == 3199) {
            getDialog().updateNavButtons();
            populateFields();
            // show a finish button instead of default cancel
            getDialog().getCancelAction().setEnabled(false);
            getDialog().getFinishAction().setEnabled(true);
        }
    }

    /**
     * Copies the dialog's current ShareOp into the labels and URL buttons. Both URLs come from
     * SharingPortalClient.buildShareUrl with the same share operation id, passing the sender or
     * the recipient account email. The recipient rows also get the share id and the encryption
     * password in clear text, while the sender password row only ever gets a fixed mask. A null
     * ShareOp, account, encryption or key object on these call chains throws. Each call overwrites
     * every value, so it can run repeatedly.
     */
    private void populateFields() {
        ShareOp shareOp = getDialog().getShareInfo();
        // Stored in the field as well as shown, because the copy and open handlers read the field,
        // not the button text.
        shareUrl = SharingPortalClient.buildShareUrl(shareOp.getSenderAccount().getUserEmail(),
                shareOp.getShareOpId());
        // Replaces the text given in initComponents; from here on the button shows the full link
        // it opens when clicked.
        senderUrlButton.setText(shareUrl);
        senderUserIdValue.setText(shareOp.getSenderAccount().getUserEmail());
        // the sender password is shown masked
        senderPasswordValue.setText("******");

        // Same share operation id as the sender link, so the two URLs differ only in the account
        // email passed to buildShareUrl.
        recipientUrl = SharingPortalClient.buildShareUrl(
                shareOp.getRecipientAccount().getUserEmail(), shareOp.getShareOpId());
        recipientUrlButton.setText(recipientUrl);
        recipientUserIdValue
                .setText(shareOp.getRecipientAccount().getUserEmail());
        // The bare share id is shown on its own row, in addition to being passed into the
        // recipient URL, so it can be copied separately.
        recipientShareOpIdValue.setText(shareOp.getShareOpId());
        // Shown unmasked, unlike the sender password; copyRecipientShareOpPassword copies exactly
        // this label text.
        recipientShareOpPasswordValue
                .setText(shareOp.getEncryption().getKeys().getPassword());
    }

    /**
     * Creates every widget, sets captions from Messages, wires each button to its handler and then
     * builds three GroupLayouts: one inside senderPanel, one inside recipientPanel and one for
     * this panel, which stacks finishLabel and the two boxes. It must run before populateFields,
     * and a second call would replace every widget and layout. Value labels start as a single
     * space and the URL buttons start with the text URL; populateFields overwrites both.
     */
    private void initComponents() {
        spareButton = new JideButton();
        finishLabel = new JLabel();
        senderPanel = new JPanel();
        senderUrlLabel = new JLabel();
        senderUrlButton = new JideButton();
        senderUrlCopyButton = new JideButton();
        senderUserIdLabel = new JLabel();
        senderUserIdValue = new JLabel();
        senderUserIdCopyButton = new JideButton();
        senderPasswordLabel = new JLabel();
        senderPasswordValue = new JLabel();
        recipientPanel = new JPanel();
        recipientUrlLabel = new JLabel();
        recipientUrlButton = new JideButton();
        recipientUrlCopyButton = new JideButton();
        recipientUserIdLabel = new JLabel();
        recipientUserIdValue = new JLabel();
        recipientUserIdCopyButton = new JideButton();
        recipientShareOpIdLabel = new JLabel();
        recipientShareOpIdValue = new JLabel();
        recipientShareOpIdCopyButton = new JideButton();
        recipientShareOpPasswordLabel = new JLabel();
        recipientShareOpPasswordValue = new JLabel();
        recipientShareOpPasswordCopyButton = new JideButton();

        spareButton.setText("jideButton1");

        // Every caption here comes from Messages.getPrimaryLogger().getString with a resource key,
        // so the visible text depends on the loaded resources, not on this class.
        finishLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.finishExpl"));

        // The titled border is the heading of the sender box; the recipient box gets its own
        // border further down.
        senderPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("share.throughDropbox.senderAccessData")));

        senderUrlLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.senderAccessURL"));

        // Fixed RGB text colour plus JIDE button style 3 for the URL button. The style number is
        // passed through as is.
        senderUrlButton.setForeground(new Color(0, 153, 204));
        senderUrlButton.setText("URL");
        senderUrlButton.setButtonStyle(3);
        // A click on the link button calls openSenderUrl, which opens shareUrl in a browser; the
        // copy button beside it puts the same string on the clipboard.
        senderUrlButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                openSenderUrl(evt);
            }
        });

        // Every copy button gets the shared copyIcon and the same tooltip key; only its listener
        // differs, and each listener copies a different value.
        senderUrlCopyButton.setIcon(copyIcon);
        senderUrlCopyButton.setToolTipText(Messages.getPrimaryLogger().getString("action.genericCopyToClipb.shortDescr"));
        senderUrlCopyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                copySenderUrl(evt);
            }
        });

        senderUserIdLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.senderUserId"));

        // A single space, not an empty string, gives the label non-empty text, so it already has a
        // text-line height in the first layout pass before populateFields fills it.
        senderUserIdValue.setText(" ");

        senderUserIdCopyButton.setIcon(copyIcon);
        senderUserIdCopyButton.setToolTipText(Messages.getPrimaryLogger().getString("action.genericCopyToClipb.shortDescr"));
        // Copies the user id label's current text, which is the sender email once populateFields
        // has run.
        senderUserIdCopyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                copySenderUserId(evt);
            }
        });

        senderPasswordLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.senderPassword"));

        // The password row has no copy button, and populateFields only ever puts a fixed mask
        // here.
        senderPasswordValue.setText(" ");

        // Horizontal plan of the sender box: inside container gaps, three rows in a
        // leading-aligned parallel group. Each row runs caption, an 18-pixel gap and the value;
        // the URL and user id rows add another 18-pixel gap and a copy button. Buttons use
        // PREFERRED_SIZE as minimum and maximum and -1, GroupLayout.DEFAULT_SIZE, as preferred, so
        // they stay at their natural width. The closing container gap can grow to Short.MAX_VALUE,
        // so extra width gathers at the right and the rows stay left-aligned.
        GroupLayout senderPanelLayout = new GroupLayout(senderPanel);
        senderPanel.setLayout(senderPanelLayout);
        senderPanelLayout
                .setHorizontalGroup(senderPanelLayout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(
                                senderPanelLayout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                senderPanelLayout
                                                        .createParallelGroup(
                                                                GroupLayout.Alignment.LEADING)
                                                        .addGroup(
                                                                senderPanelLayout
                                                                        .createSequentialGroup()
                                                                        .addComponent(
                                                                                senderUrlLabel)
                                                                        .addGap(18,
                                                                                18,
                                                                                18)
                                                                        .addComponent(
                                                                                senderUrlButton,
                                                                                GroupLayout.PREFERRED_SIZE,
                                                                                -1,
                                                                                GroupLayout.PREFERRED_SIZE)
                                                                        .addGap(18,
                                                                                18,
                                                                                18)
                                                                        .addComponent(
                                                                                senderUrlCopyButton,
                                                                                GroupLayout.PREFERRED_SIZE,
                                                                                -1,
                                                                                GroupLayout.PREFERRED_SIZE))
                                                        .addGroup(
                                                                senderPanelLayout
                                                                        .createSequentialGroup()
                                                                        .addComponent(
                                                                                senderUserIdLabel)
                                                                        .addGap(18,
                                                                                18,
                                                                                18)
                                                                        .addComponent(
                                                                                senderUserIdValue)
                                                                        .addGap(18,
                                                                                18,
                                                                                18)
                                                                        .addComponent(
                                                                                senderUserIdCopyButton,
                                                                                GroupLayout.PREFERRED_SIZE,
                                                                                -1,
                                                                                GroupLayout.PREFERRED_SIZE))
                                                        .addGroup(
                                                                senderPanelLayout
                                                                        .createSequentialGroup()
                                                                        .addComponent(
                                                                                senderPasswordLabel)
                                                                        .addGap(18,
                                                                                18,
                                                                                18)
                                                                        .addComponent(
                                                                                senderPasswordValue)))
                                        .addContainerGap(GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)));

        // Gives the three captions one common width, that of the widest, so the values of all rows
        // start at the same x.
        senderPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {
                senderUrlLabel, senderUserIdLabel, senderPasswordLabel });

        // Vertical plan of the sender box: the URL row, the user id row and the password row, top
        // to bottom, with RELATED preferred gaps between them. In the text rows, caption and value
        // are baseline-aligned so their text lines up. The URL row aligns its copy button and
        // caption by their bottom edge, and the user id copy button is aligned by its trailing
        // edge with the text group. The closing container gap stretches to Short.MAX_VALUE, so
        // extra height collects below the last row.
        senderPanelLayout
                .setVerticalGroup(senderPanelLayout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(
                                senderPanelLayout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                senderPanelLayout
                                                        .createParallelGroup(
                                                                GroupLayout.Alignment.LEADING)
                                                        .addGroup(
                                                                senderPanelLayout
                                                                        .createParallelGroup(
                                                                                GroupLayout.Alignment.TRAILING)
                                                                        .addComponent(
                                                                                senderUrlCopyButton,
                                                                                GroupLayout.PREFERRED_SIZE,
                                                                                -1,
                                                                                GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(
                                                                                senderUrlLabel))
                                                        .addComponent(
                                                                senderUrlButton,
                                                                GroupLayout.PREFERRED_SIZE,
                                                                -1,
                                                                GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(
                                                senderPanelLayout
                                                        .createParallelGroup(
                                                                GroupLayout.Alignment.LEADING)
                                                        .addGroup(
                                                                GroupLayout.Alignment.TRAILING,
                                                                senderPanelLayout
                                                                        .createParallelGroup(
                                                                                GroupLayout.Alignment.BASELINE)
                                                                        .addComponent(
                                                                                senderUserIdLabel)
                                                                        .addComponent(
                                                                                senderUserIdValue))
                                                        .addComponent(
                                                                senderUserIdCopyButton,
                                                                GroupLayout.Alignment.TRAILING,
                                                                GroupLayout.PREFERRED_SIZE,
                                                                -1,
                                                                GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(
                                                senderPanelLayout
                                                        .createParallelGroup(
                                                                GroupLayout.Alignment.BASELINE)
                                                        .addComponent(
                                                                senderPasswordLabel)
                                                        .addComponent(
                                                                senderPasswordValue))
                                        .addContainerGap(GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)));

        // Each of these three calls gives all components of one row the same height, that of the
        // tallest, so caption, value and button of a row fill one vertical band. The order inside
        // each array does not change the result.
        senderPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {
                senderUserIdCopyButton, senderUserIdLabel, senderUserIdValue });
        senderPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {
                senderPasswordLabel, senderPasswordValue });
        senderPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {
                senderUrlLabel, senderUrlButton, senderUrlCopyButton });

        // The recipient box follows the sender pattern with four rows: URL, user id, share id and
        // share password, and every row ends in a copy button.
        recipientPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("share.throughDropbox.recipientAccessData")));

        recipientUrlLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.recipientAccessURL"));

        // Same fixed colour and button style as the sender URL button; this one's action opens
        // recipientUrl.
        recipientUrlButton.setForeground(new Color(0, 153, 204));
        recipientUrlButton.setText("URL");
        recipientUrlButton.setButtonStyle(3);
        recipientUrlButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                openRecipientUrl(evt);
            }
        });

        recipientUrlCopyButton.setIcon(copyIcon);
        recipientUrlCopyButton.setToolTipText(Messages.getPrimaryLogger().getString("action.genericCopyToClipb.shortDescr"));
        // Copies the recipientUrl field, which holds the same string that populateFields sets as
        // the button text.
        recipientUrlCopyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                copyRecipientUrl(evt);
            }
        });

        recipientUserIdLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.recipientUserId"));

        recipientUserIdValue.setText(" ");

        recipientUserIdCopyButton.setIcon(copyIcon);
        recipientUserIdCopyButton.setToolTipText(Messages.getPrimaryLogger().getString("action.genericCopyToClipb.shortDescr"));
        // Copies the text the recipient user id label shows at the time of the click.
        recipientUserIdCopyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                copyRecipientUserId(evt);
            }
        });

        recipientShareOpIdLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.recipientShareOpId"));

        recipientShareOpIdValue.setText(" ");

        recipientShareOpIdCopyButton.setIcon(copyIcon);
        recipientShareOpIdCopyButton.setToolTipText(Messages.getPrimaryLogger().getString("action.genericCopyToClipb.shortDescr"));
        // Copies the share id label's text, the value populateFields last took from the ShareOp.
        recipientShareOpIdCopyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                copyRecipientShareOpId(evt);
            }
        });

        recipientShareOpPasswordLabel.setText(Messages.getPrimaryLogger().getString("share.throughDropbox.recipientShareOpPassword"));

        recipientShareOpPasswordValue.setText(" ");

        recipientShareOpPasswordCopyButton.setIcon(copyIcon);
        recipientShareOpPasswordCopyButton.setToolTipText(Messages.getPrimaryLogger().getString("action.genericCopyToClipb.shortDescr"));
        // Copies the clear-text encryption password shown in recipientShareOpPasswordValue.
        recipientShareOpPasswordCopyButton
                .addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        copyRecipientShareOpPassword(evt);
                    }
                });

        // Horizontal plan of the recipient box, built like the sender one: four leading-aligned
        // rows of caption, 18-pixel gap, value, 18-pixel gap and a copy button held at preferred
        // width. A stretchable closing container gap takes up any extra width.
        GroupLayout recipientPanelLayout = new GroupLayout(recipientPanel);
        recipientPanel.setLayout(recipientPanelLayout);
        recipientPanelLayout
                .setHorizontalGroup(recipientPanelLayout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(
                                recipientPanelLayout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                recipientPanelLayout
                                                        .createParallelGroup(
                                                                GroupLayout.Alignment.LEADING)
                                                        .addGroup(
                                                                recipientPanelLayout
                                                                        .createSequentialGroup()
                                                                        .addComponent(
                                                                                recipientUrlLabel)
                                                                        .addGap(18,
                                                                                18,
                                                                                18)
                                                                        .addComponent(
                                                                                recipientUrlButton,
                                                                                GroupLayout.PREFERRED_SIZE,
                                                                                -1,
                                                                                GroupLayout.PREFERRED_SIZE)
                                                                        .addGap(18,
                                                                                18,
                                                                                18)
                                                                        .addComponent(
                                                                                recipientUrlCopyButton,
                                                                                GroupLayout.PREFERRED_SIZE,
                                                                                -1,
                                                                                GroupLayout.PREFERRED_SIZE))
                                                        .addGroup(
                                                                recipientPanelLayout
                                                                        .createSequentialGroup()
                                                                        .addComponent(
                                                                                recipientUserIdLabel)
                                                                        .addGap(18,
                                                                                18,
                                                                                18)
                                                                        .addComponent(
                                                                                recipientUserIdValue)
                                                                        .addGap(18,
                                                                                18,
                                                                                18)
                                                                        .addComponent(
                                                                                recipientUserIdCopyButton,
                                                                                GroupLayout.PREFERRED_SIZE,
                                                                                -1,
                                                                                GroupLayout.PREFERRED_SIZE))
                                                        .addGroup(
                                                                recipientPanelLayout
                                                                        .createSequentialGroup()
                                                                        .addComponent(
                                                                                recipientShareOpIdLabel)
                                                                        .addGap(18,
                                                                                18,
                                                                                18)
                                                                        .addComponent(
                                                                                recipientShareOpIdValue)
                                                                        .addGap(18,
                                                                                18,
                                                                                18)
                                                                        .addComponent(
                                                                                recipientShareOpIdCopyButton,
                                                                                GroupLayout.PREFERRED_SIZE,
                                                                                -1,
                                                                                GroupLayout.PREFERRED_SIZE))
                                                        .addGroup(
                                                                recipientPanelLayout
                                                                        .createSequentialGroup()
                                                                        .addComponent(
                                                                                recipientShareOpPasswordLabel)
                                                                        .addGap(18,
                                                                                18,
                                                                                18)
                                                                        .addComponent(
                                                                                recipientShareOpPasswordValue)
                                                                        .addGap(18,
                                                                                18,
                                                                                18)
                                                                        .addComponent(
                                                                                recipientShareOpPasswordCopyButton,
                                                                                GroupLayout.PREFERRED_SIZE,
                                                                                -1,
                                                                                GroupLayout.PREFERRED_SIZE)))
                                        .addContainerGap(GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)));

        // All four captions get the width of the widest, so the values start in one column.
        recipientPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {
                recipientUrlLabel, recipientUserIdLabel,
                recipientShareOpIdLabel, recipientShareOpPasswordLabel });

        // The user id, share id and password values share one width, that of the longest text, so
        // their copy buttons also line up in a column. The URL button is not in this set, so the
        // URL row's copy button sits right after the URL, whatever its length.
        recipientPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {
                recipientUserIdValue, recipientShareOpIdValue,
                recipientShareOpPasswordValue });

        // Vertical plan of the recipient box: four rows top to bottom, separated by RELATED gaps.
        // The URL row aligns its three parts at their top edge. The other rows baseline-align
        // caption and value. The user id and share id rows top-align the copy button with that
        // text group, while the password row aligns them at the bottom edge. The closing container
        // gap stretches to Short.MAX_VALUE.
        recipientPanelLayout
                .setVerticalGroup(recipientPanelLayout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(
                                recipientPanelLayout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                recipientPanelLayout
                                                        .createParallelGroup(
                                                                GroupLayout.Alignment.LEADING)
                                                        .addComponent(
                                                                recipientUrlLabel)
                                                        .addComponent(
                                                                recipientUrlCopyButton,
                                                                GroupLayout.PREFERRED_SIZE,
                                                                -1,
                                                                GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(
                                                                recipientUrlButton,
                                                                GroupLayout.PREFERRED_SIZE,
                                                                -1,
                                                                GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(
                                                recipientPanelLayout
                                                        .createParallelGroup(
                                                                GroupLayout.Alignment.LEADING)
                                                        .addGroup(
                                                                recipientPanelLayout
                                                                        .createParallelGroup(
                                                                                GroupLayout.Alignment.BASELINE)
                                                                        .addComponent(
                                                                                recipientUserIdLabel)
                                                                        .addComponent(
                                                                                recipientUserIdValue))
                                                        .addComponent(
                                                                recipientUserIdCopyButton,
                                                                GroupLayout.PREFERRED_SIZE,
                                                                -1,
                                                                GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(
                                                recipientPanelLayout
                                                        .createParallelGroup(
                                                                GroupLayout.Alignment.LEADING)
                                                        .addGroup(
                                                                recipientPanelLayout
                                                                        .createParallelGroup(
                                                                                GroupLayout.Alignment.BASELINE)
                                                                        .addComponent(
                                                                                recipientShareOpIdLabel)
                                                                        .addComponent(
                                                                                recipientShareOpIdValue))
                                                        .addComponent(
                                                                recipientShareOpIdCopyButton,
                                                                GroupLayout.PREFERRED_SIZE,
                                                                -1,
                                                                GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(
                                                recipientPanelLayout
                                                        .createParallelGroup(
                                                                GroupLayout.Alignment.TRAILING)
                                                        .addGroup(
                                                                recipientPanelLayout
                                                                        .createParallelGroup(
                                                                                GroupLayout.Alignment.BASELINE)
                                                                        .addComponent(
                                                                                recipientShareOpPasswordLabel)
                                                                        .addComponent(
                                                                                recipientShareOpPasswordValue))
                                                        .addComponent(
                                                                recipientShareOpPasswordCopyButton,
                                                                GroupLayout.PREFERRED_SIZE,
                                                                -1,
                                                                GroupLayout.PREFERRED_SIZE))
                                        .addContainerGap(GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)));

        // One equal-height set per row, as in the sender box, so each row's caption, value and
        // button share the tallest one's height.
        recipientPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {
                recipientUserIdCopyButton, recipientUserIdLabel,
                recipientUserIdValue });

        recipientPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {
                recipientShareOpPasswordCopyButton,
                recipientShareOpPasswordLabel, recipientShareOpPasswordValue });

        recipientPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {
                recipientShareOpIdCopyButton, recipientShareOpIdLabel,
                recipientShareOpIdValue });

        recipientPanelLayout
                .linkSize(SwingConstants.VERTICAL, new Component[] {
                        recipientUrlLabel, recipientUrlButton,
                        recipientUrlCopyButton });

        // Top-level layout of this panel: finishLabel, then the sender box, then the recipient
        // box, stacked with 18-pixel gaps.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Both boxes use DEFAULT_SIZE as minimum and preferred size and Short.MAX_VALUE as
        // maximum, so they stretch across the full width between the container gaps, while
        // finishLabel keeps its own width.
        layout.setHorizontalGroup(layout.createParallelGroup(
                GroupLayout.Alignment.LEADING).addGroup(
                layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(
                                layout.createParallelGroup(
                                        GroupLayout.Alignment.LEADING)
                                        .addComponent(senderPanel,
                                                GroupLayout.DEFAULT_SIZE, -1,
                                                Short.MAX_VALUE)
                                        .addComponent(recipientPanel,
                                                GroupLayout.DEFAULT_SIZE, -1,
                                                Short.MAX_VALUE)
                                        .addComponent(finishLabel))
                        .addContainerGap()));
        // Vertically every part keeps its preferred height. The closing container gap is at least
        // 35 pixels and can grow to Short.MAX_VALUE, so spare height ends up below the recipient
        // box.
        layout.setVerticalGroup(layout.createParallelGroup(
                GroupLayout.Alignment.LEADING).addGroup(
                layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(finishLabel, GroupLayout.PREFERRED_SIZE,
                                -1, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(senderPanel, GroupLayout.PREFERRED_SIZE,
                                -1, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(recipientPanel,
                                GroupLayout.PREFERRED_SIZE, -1,
                                GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(35, Short.MAX_VALUE)));
    }

    /**
     * Puts shareUrl on the system clipboard. StringSelection serves as both the Transferable and
     * the ClipboardOwner passed to setContents. The same two-step pattern is used by every copy
     * handler below.
     */
    private void copySenderUrl(ActionEvent evt) {
        StringSelection sel = new StringSelection(shareUrl);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
    }

    /**
     * Reads the label rather than the ShareOp, so it copies whatever the last populateFields call
     * displayed.
     */
    private void copySenderUserId(ActionEvent evt) {
        StringSelection sel = new StringSelection(senderUserIdValue.getText());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
    }

    /**
     * Reads the field, not the button, but populateFields sets both from the same value, so they
     * hold the same string.
     */
    private void copyRecipientUrl(ActionEvent evt) {
        StringSelection sel = new StringSelection(recipientUrl);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
    }

    /**
     * Label text at the time of the click; after populateFields this is the recipient account
     * email.
     */
    private void copyRecipientUserId(ActionEvent evt) {
        StringSelection sel = new StringSelection(
                recipientUserIdValue.getText());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
    }

    /**
     * Copies the share id as shown, the same id that is part of both URLs.
     */
    private void copyRecipientShareOpId(ActionEvent evt) {
        StringSelection sel = new StringSelection(
                recipientShareOpIdValue.getText());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
    }

    /**
     * Copies the encryption password exactly as shown in clear text in its label.
     */
    private void copyRecipientShareOpPassword(ActionEvent evt) {
        StringSelection sel = new StringSelection(
                recipientShareOpPasswordValue.getText());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
    }

    /**
     * Opens shareUrl through ImageViewer.openInBrowser. Building the URL throws if the string is
     * not a well-formed URL. That exception, and any from openInBrowser, is caught here and only
     * printed, so a failed click changes nothing on screen.
     */
    private void openSenderUrl(ActionEvent evt) {
        try {
            ImageViewer
                    .openInBrowser(new URL(shareUrl));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as openSenderUrl but for recipientUrl, with the same catch that only prints any
     * failure.
     */
    private void openRecipientUrl(ActionEvent evt) {
        try {
            ImageViewer
                    .openInBrowser(new URL(recipientUrl));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Widgets created in initComponents and read by populateFields and the handlers; all are null
     * until markInitialized runs.
     */
    private JLabel finishLabel;
    private JideButton spareButton;
    private JLabel recipientUrlLabel;
    private JideButton recipientUrlButton;
    private JideButton recipientUserIdCopyButton;
    private JideButton recipientShareOpIdCopyButton;
    private JideButton recipientShareOpPasswordCopyButton;
    private JideButton recipientUrlCopyButton;
    private JLabel recipientUserIdLabel;
    private JLabel recipientUserIdValue;
    private JLabel recipientShareOpIdLabel;
    private JLabel recipientShareOpIdValue;
    private JPanel recipientPanel;

    private JLabel recipientShareOpPasswordLabel;
    private JLabel recipientShareOpPasswordValue;

    private JLabel senderUrlLabel;
    private JideButton senderUrlButton;
    private JideButton senderUserIdCopyButton;
    private JideButton senderUrlCopyButton;
    private JLabel senderUserIdLabel;
    private JLabel senderUserIdValue;
    private JPanel senderPanel;

    private JLabel senderPasswordLabel;
    private JLabel senderPasswordValue;
}
