/*
 * Provides the editing panel for one toolbar whose buttons run left to right in a horizontally
 * scrolling strip. A bold title sits on top and the add, remove, remove-all and reset controls sit
 * at the line end. update() rebuilds the strip from the parent panel's button list and puts a
 * placeholder slot before the first button and after each one. Selection lives only in the
 * highlighted flag of the strip's components, and getReport, getSelectedIndex and the control
 * handlers all read it from there. Selecting an item pushes its descriptor into settings and shows
 * the top settings panel, and deselecting hides that panel.
 */
package app.viewer;

import com.jidesoft.swing.JideButton;
import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Most public methods delegate to the inner strip, so the strip's component list is the single
 * source of truth for what is shown and selected.
 */
public class HorizontalToolBar extends BasePanel {

    private JideButton addButton;
    private JPanel buttonPanel;
    /**
     * Read by ItemStrip.scrollToButton, which returns early while it is null.
     */
    private JScrollPane scrollPane;
    /**
     * Holds ToolbarItem components only, in the order built by rebuildItems; it is replaced only
     * in the constructor.
     */
    private ItemStrip itemPanel;
    private JLabel titleLabel;
    private JSeparator separator;
    private JideButton removeButton;
    private JideButton removeAllButton;
    private JideButton resetButton;
    private JPanel headerPanel;

    /**
     * Order matters: initComponents installs the BorderLayout that the later add with
     * BorderLayout.CENTER relies on.
     */
    public HorizontalToolBar(ToolbarDescr descr, ToolbarDescr defaults) {
        super(descr, defaults);

        initComponents();
        itemPanel = new ItemStrip();
        itemPanel.init();

        // After each layout pass of the scroll pane, the top settings panel is asked to
        // reposition, so it follows items that moved or were scrolled; nothing happens if the
        // toolbar is not yet inside such a panel.
        scrollPane = new JScrollPane(itemPanel, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED) {
            @Override
            public void doLayout() {
                super.doLayout();
                ToolbarsSettingsPanel topPanel = findTopPanel();
                if (topPanel != null) {
                    topPanel.positionPanel();
                }
            }
        };
        // One scroll-arrow step moves half a toolbar size; if getToolbarSize returned 32, each
        // step would shift the strip by 16 pixels.
        scrollPane.getHorizontalScrollBar().setUnitIncrement(SwingUtils.getToolbarSize() / 2);
        add(scrollPane, BorderLayout.CENTER);
    }

    @Override
    public void setLabel(String label) {
        titleLabel.setText(label);
    }

    @Override
    public void setSelection(ButtonDescr b) {
        ToolbarItem report = itemPanel.findButton(b);
        if (report != null) {
            setReport(report);
        }
    }

    @Override
    public void setReport(ToolbarItem report) {
        itemPanel.selectButton(report);
    }

    @Override
    public void refresh() {
        itemPanel.deselectAll();
    }

    @Override
    public ToolbarItem getReport() {
        return itemPanel.getSelectedButton();
    }

    /**
     * Counts real buttons only, so the result indexes the parent's button list; -1 means nothing
     * usable is selected.
     */
    public int getSelectedIndex() {
        return itemPanel.getSelectedIndex();
    }

    @Override
    public void update() {
        itemPanel.rebuildItems();
    }

    /**
     * Builds the title and control buttons; headerPanel is created here but is not added to this
     * panel.
     */
    private void initComponents() {
        headerPanel = new JPanel();
        titleLabel = new JLabel();
        buttonPanel = new JPanel();
        separator = new JSeparator();
        addButton = new JideButton();
        removeButton = new JideButton();
        removeAllButton = new JideButton();
        resetButton = new JideButton();

        headerPanel.setBackground(new Color(56, 79, 107));

        GroupLayout headerPanelLayout = new GroupLayout(headerPanel);
        headerPanel.setLayout(headerPanelLayout);
        headerPanelLayout.setHorizontalGroup(
                headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 0, Short.MAX_VALUE)
        );
        headerPanelLayout.setVerticalGroup(
                headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 0, Short.MAX_VALUE)
        );

        setBorder(BorderFactory.createEtchedBorder());
        setLayout(new BorderLayout());

        titleLabel.setBackground(new Color(56, 79, 107));
        // Adds bold to whatever style the current font already has instead of replacing it.
        titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getStyle() | Font.BOLD));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // Initial text shown until setLabel is called.
        titleLabel.setText("Tlb");
        titleLabel.setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 2));
        titleLabel.setOpaque(true);
        add(titleLabel, BorderLayout.NORTH);

        // Vertical because it divides the strip from the controls side by side.
        separator.setOrientation(SwingConstants.VERTICAL);

        addButton.setToolTipText(Messages.getPrimaryLogger().getMessage("toolbar.addButton"));
        addButton.setFocusPainted(false);

        // Each icon is given a square preferred size of getButtonSize on both axes, so all four
        // controls match.
        SVGIcon icon = SwingUtils.loadSvgIcon("Add.svg");
        icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        addButton.setIcon(icon);
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onAddClicked(evt);
            }
        });

        removeButton.setToolTipText(Messages.getPrimaryLogger().getMessage("toolbar.removeButton"));
        removeButton.setFocusPainted(false);

        SVGIcon icon1 = SwingUtils.loadSvgIcon("Remove.svg");
        icon1.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        removeButton.setIcon(icon1);
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onRemoveClicked(evt);
            }
        });

        removeAllButton.setToolTipText(Messages.getPrimaryLogger().getMessage("toolbar.removeAllButtons"));
        removeAllButton.setFocusPainted(false);

        SVGIcon icon2 = SwingUtils.loadSvgIcon("RemoveAll.svg");
        icon2.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        removeAllButton.setIcon(icon2);
        removeAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onRemoveAllClicked(evt);
            }
        });

        resetButton.setToolTipText(Messages.getPrimaryLogger().getMessage("toolbar.reset"));
        resetButton.setFocusPainted(false);

        SVGIcon icon3 = SwingUtils.loadSvgIcon("Reset.svg");
        icon3.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        resetButton.setIcon(icon3);
        resetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onResetClicked(evt);
            }
        });

        // Arranges the separator on the left, then add and reset on one row, with remove and
        // remove-all stacked below them.
        GroupLayout jPanel3Layout = new GroupLayout(buttonPanel);
        buttonPanel.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel3Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(separator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel3Layout.createSequentialGroup()
                                                .addComponent(addButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addGap(0, 0, 0)
                                                .addComponent(resetButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .addComponent(removeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(removeAllButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(separator)
                                        .addGroup(jPanel3Layout.createSequentialGroup()
                                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(addButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(resetButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                                .addGap(0, 0, 0)
                                                .addComponent(removeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addGap(0, 0, 0)
                                                .addComponent(removeAllButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addGap(0, 0, Short.MAX_VALUE)))
                                .addContainerGap())
        );

        // LINE_END puts the controls after the strip in reading direction, that is on the right in
        // left-to-right layouts.
        add(buttonPanel, BorderLayout.LINE_END);
    }

    /**
     * Inserts a new button next to the selection, selects it if the strip already holds it, then
     * scrolls it into view.
     */
    private void onAddClicked(ActionEvent evt) {

        if (getParentPanel() != null) {
            ButtonDescr b = new ButtonDescr();
            // New entries start with the "genericNop" action id and can be changed later through
            // the settings panel.
            b.setActionId("genericNop");

            // With the second button selected the index is 1, so insertButton gets 2 and the new
            // button lands right after it; with no selection it is appended.
            int index = getSelectedIndex();
            if (index >= 0) {
                getParentPanel().insertButton(index + 1, b);
            } else {
                getParentPanel().addButton(b);
            }

            // Finds the item only if the strip already shows the new descriptor; otherwise report
            // stays null and nothing is selected.
            ToolbarItem report = itemPanel.findButton(b);
            if (report != null) {
                setReport(report);
            }

            // Runs once after 50 ms so the scroll uses bounds from the pending layout pass instead
            // of those of a component not yet laid out; a null report scrolls using an empty
            // rectangle at the origin.
            Timer timer = new Timer(50, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    itemPanel.scrollToButton(report);
                }
            });
            timer.setRepeats(false);
            timer.start();
        }
    }

    /**
     * Removes the parent's descriptor for the highlighted item, if any.
     */
    private void onRemoveClicked(ActionEvent evt) {

        if (getParentPanel() != null) {
            ToolbarItem report = getReport();
            if (report != null) {
                getParentPanel().removeButton(report.getItem());
            }
            // Runs even when nothing was selected, so the settings panel is always hidden
            // afterwards.
            refresh();
        }
    }

    /**
     * Empties the parent's button list and then clears the selection and the settings panel.
     */
    private void onRemoveAllClicked(ActionEvent evt) {

        if (getParentPanel() != null) {
            getParentPanel().clearButtons();
            refresh();
        }
    }

    /**
     * Calls the inherited registerModel and then drops the selection, because the items shown
     * before may no longer exist.
     */
    private void onResetClicked(ActionEvent evt) {

        if (getParentPanel() != null) {
            registerModel();
            refresh();
        }
    }


    /**
     * Horizontal strip of ToolbarItem slots that keeps the highlight state the outer toolbar reads
     * back.
     */
    public class ItemStrip extends JPanel implements MouseListener {

        private FlowLayout layout;

        public void init() {
            layout = new FlowLayout();
            layout.setAlignment(FlowLayout.LEFT);
            // No horizontal gap, so placeholders and buttons sit directly against each other.
            layout.setHgap(0);
            setLayout(layout);
            // Listens for clicks that reach the strip itself, used to clear the selection.
            addMouseListener(this);
        }

        /**
         * For n buttons this yields 2n+1 items, for example 3 buttons give P B P B P B P, while an
         * empty list leaves the strip with no items at all.
         */
        public void rebuildItems() {
            removeAll();
            // parentPanel is inherited from BasePanel; the raw list's elements are cast to
            // ButtonDescr below.
            ArrayList items = parentPanel.getButtons();

            // Each button is surrounded by placeholder slots
            for (int i = 0; i < items.size(); i++) {
                // True only on the first iteration, because removeAll emptied the strip, so the
                // leading placeholder is added once.
                if (getComponentCount() == 0) {
                    ToolbarItem report = new ToolbarItem(null, true);
                    report.register();
                    add(report);
                }

                ToolbarItem report = new ToolbarItem((ButtonDescr) items.get(i), false);
                report.register();
                add(report);

                report = new ToolbarItem(null, true);
                report.register();
                add(report);
            }
            // Both calls are needed after changing children, or the strip keeps its old layout and
            // paint.
            revalidate();
            repaint();
        }


        /**
         * Returns the first item whose descriptor matches according to ObjectUtil.equalsNullSafe,
         * or null.
         */
        private ToolbarItem findButton(ButtonDescr b) {
            Component comps[] = getComponents();
            for (int i = 0; i < comps.length; i++) {
                if (comps[i] instanceof ToolbarItem) {
                    if (ObjectUtil.equalsNullSafe(((ToolbarItem) comps[i]).getItem(), b)) {
                        return (ToolbarItem) comps[i];
                    }
                }
            }

            return null;
        }

        /**
         * Gives an empty rectangle at the origin for a null item, so callers need no null check.
         */
        private Rectangle boundsOf(ToolbarItem report) {
            Rectangle bounds = new Rectangle(0, 0, 0, 0);
            if (report != null) {
                bounds = report.getBounds();
            }
            return bounds;
        }

        /**
         * Scrolls only when the item is not fully visible, and then places its left edge at the
         * middle of the viewport.
         */
        private void scrollToButton(ToolbarItem report) {
            if (scrollPane == null || scrollPane.getViewport() == null) { return; }

            Rectangle b = boundsOf(report);
            JViewport viewport = scrollPane.getViewport();
            if (viewport.getViewRect().contains(b)) { return; }

            // With b.x 600 and a viewport 400 wide, x becomes 400; a result below zero is clamped
            // to the start.
            int x = b.x - (viewport.getWidth()/2);
            if (x < 0) {
                x = 0;
            }

            viewport.setViewPosition(new Point(x, 0));
        }

        /**
         * Clears earlier highlights, then highlights the item that is the same instance, so an
         * item from another strip matches nothing.
         */
        private void selectButton(ToolbarItem report) {
            ToolbarsSettingsPanel topPanel = findTopPanel();
            if (topPanel != null) {
                // Without a top panel only this strip is cleared; with one, the clearing is left
                // to collapseToolbars.
                topPanel.collapseToolbars();
            } else {
                deselectAll();
            }
            Component comps[] = getComponents();
            for (int i = 0; i < comps.length; i++) {
                if (comps[i] instanceof ToolbarItem) {
                    if (comps[i] == report) {
                        ((ToolbarItem) comps[i]).setHighlighted(true);

                        // The settings panel is shown only when both settings and the top panel
                        // exist.
                        if (settings != null) {
                            settings.setModel(((ToolbarItem) comps[i]).getItem());

                            if (topPanel != null) {
                                topPanel.showPanel();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Clears every highlight, including placeholders, and hides the top settings panel.
         */
        private void deselectAll() {
            Component comps[] = getComponents();
            for (int i = 0; i < comps.length; i++) {
                if (comps[i] instanceof ToolbarItem) {
                    ((ToolbarItem) comps[i]).setHighlighted(false);
                }
            }

            ToolbarsSettingsPanel topPanel = findTopPanel();
            if (topPanel != null) {
                topPanel.hidePanel();
            }
        }

        /**
         * Can return a placeholder if one is highlighted, unlike getSelectedIndex.
         */
        private ToolbarItem getSelectedButton() {
            Component comps[] = getComponents();
            for (int i = 0; i < comps.length; i++) {
                if (comps[i] instanceof ToolbarItem) {
                    if (((ToolbarItem) comps[i]).isHighlighted()) {
                        return (ToolbarItem) comps[i];
                    }
                }
            }
            return null;
        }

        /**
         * Placeholders are skipped, so for P B0 P B1 P with B1 highlighted the result is 1; a
         * highlighted placeholder gives -1.
         */
        private int getSelectedIndex() {
            int index = 0;
            Component comps[] = getComponents();
            for (int i = 0; i < comps.length; i++) {
                if (comps[i] instanceof ToolbarItem) {
                    if (!((ToolbarItem) comps[i]).isPlaceholder()) {
                        if (((ToolbarItem) comps[i]).isHighlighted()) {
                            return index;
                        }
                        index++;
                    }
                }
            }
            return -1;
        }

        /**
         * A click on the strip background clears the selection.
         */
        public void mouseClicked(MouseEvent evt) {
            deselectAll();
        }

        /**
         * The remaining MouseListener methods are required by the interface and do nothing.
         */
        public void mousePressed(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }
    }

}
