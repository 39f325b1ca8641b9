/*
 * Shows a bordered banner with a bold title, an explanation text, a close button and a button that
 * opens a web page in the browser. The close button calls collapse, which saves the panel's four
 * sizes and shrinks it to 0x0. expand puts the saved sizes back, and ShareDialog's help action is
 * what calls it. Both methods revalidate the parent so its layout is redone around the new size.
 * Every visible text comes from a key passed to Messages.getPrimaryLogger().translate.
 */
package app.viewer;

import com.jidesoft.swing.JideButton;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class HowItWorksPanel extends JPanel {
    
    /**
     * store expanded sizes so we can expand again later
     */
    private Dimension savedMinimumSize;
    private Dimension savedMaximumSize;
    private Dimension savedPreferredSize;
    private Dimension savedSize;
    
    private JideButton closeButton;
    private JLabel explanationLabel;
    private JideButton knowMoreButton;
    private JLabel titleLabel;
    

    /**
     * constructor 
     */
    public HowItWorksPanel() {
        initComponents();
    }

    public void collapse() {
        // All four sizes are read before any is changed, because each setter below alters what the
        // matching getter would return. A second collapse in a row saves the 0x0 values, so a
        // later expand restores 0x0.
        savedSize = this.getSize();
        savedMinimumSize = this.getMinimumSize();
        savedMaximumSize = this.getMaximumSize();
        savedPreferredSize = this.getPreferredSize();
        // Preferred, minimum and maximum are all zeroed so that a layout manager honoring any one
        // of them still gives the panel no space, and setSize shrinks the current bounds at once.
        Dimension zeroSize = new Dimension(0,0);
        this.setPreferredSize(zeroSize);
        this.setMinimumSize(zeroSize);
        this.setMaximumSize(zeroSize);
        this.setSize(zeroSize);
        // With no parent yet there is nothing to lay out again, so revalidation is skipped.
        if (this.getParent() != null) {
            this.getParent().revalidate();
        }
    }

    public void expand() {
        // Acts only after collapse has stored all four sizes; before the first collapse this
        // method does nothing.
        if ((savedPreferredSize != null) && (savedMinimumSize != null) && (savedMaximumSize != null) && (savedSize != null)) {
            this.setPreferredSize(savedPreferredSize);
            this.setMinimumSize(savedMinimumSize);
            this.setMaximumSize(savedMaximumSize);
            this.setSize(savedSize);
            if (this.getParent() != null) {
                this.getParent().revalidate();
            }
        }
    }

    private void initComponents() {
        // create items
        this.titleLabel = new JLabel();
        this.explanationLabel = new JLabel();
        this.closeButton = new JideButton();
        this.knowMoreButton = new JideButton();

        this.setBorder(BorderFactory.createEtchedBorder());

        // Keeps the inherited style and adds bold at one point larger, so a plain 12-point font
        // becomes a bold 13-point one.
        titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getStyle() | Font.BOLD, titleLabel.getFont().getSize() + 1));
        titleLabel.setText(Messages.getPrimaryLogger().translate("share.throughDropbox.howItWorksTitleLong"));

        explanationLabel.setText(Messages.getPrimaryLogger().translate("share.throughDropbox.howItWorksExpl"));
        explanationLabel.setToolTipText("");

        // The icon is sized to a square of SwingUtils.getButtonSize() on each side.
        SVGIcon deleteIcon = SwingUtils.loadSvgIcon("Delete.svg");
        deleteIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        closeButton.setIcon(deleteIcon);
        closeButton.setToolTipText(Messages.getPrimaryLogger().translate("frame.generic.closeCaption"));
        closeButton.setFocusPainted(false);
        // Closing only collapses the panel; it stays in its parent and can be expanded again
        // later.
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onCloseClicked(evt);
            }
        });

        knowMoreButton.setText(Messages.getPrimaryLogger().translate("frame.generic.knowMore"));
        knowMoreButton.setFocusPainted(false);
        knowMoreButton.setFont(knowMoreButton.getFont().deriveFont(knowMoreButton.getFont().getStyle() | Font.BOLD));
        knowMoreButton.setMargin(new Insets(3, 4, 3, 4));
        knowMoreButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onKnowMoreClicked(evt);
            }
        });

        // Horizontally, the first row is the title, a stretchable gap and the close button at its
        // preferred size. The second row is the explanation (preferred width 914, unbounded
        // growth), a 1-pixel gap and the know-more button.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(titleLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(closeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(explanationLabel, GroupLayout.DEFAULT_SIZE, 914, Short.MAX_VALUE)
                        .addGap(1, 1, 1)
                        .addComponent(knowMoreButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                )
                .addContainerGap())
        );
        // Vertically, the close button sits at the top of a column with the know-more button
        // pushed down by a stretchable gap, beside a column of title over explanation. The false
        // flag stops that paired group from being resized.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(closeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(knowMoreButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(titleLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(explanationLabel)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private void onCloseClicked(ActionEvent event) {
        this.collapse();
    }

    private void onKnowMoreClicked(ActionEvent event) {
        try {
            // Appends a locale query parameter to the base URL, so a base of X with a translated
            // locale value of it gives X?locale=it.
            String textUrl = SharingPortalClient.getHowItWorksUrl() + "?locale=" + Messages.getPrimaryLogger().translate("locale");
            ImageViewer.openInBrowser(new URL(textUrl));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
