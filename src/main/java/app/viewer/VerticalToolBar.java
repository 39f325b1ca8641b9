/*
 * Provides the editing panel for one toolbar whose buttons run top to bottom in a vertically
 * scrolling list. A bold title sits above the list and the add, remove, remove-all and reset
 * controls sit below it. update() rebuilds the list from the parent panel's buttons, with a
 * placeholder slot before the first button and after each one. Which item is selected is known
 * only from the highlighted flag on the list's components, which the control handlers and getters
 * query. Selecting an item feeds its descriptor to settings and shows the top settings panel, and
 * clearing the selection hides it.
 */
package app.viewer;

import com.jidesoft.swing.JideButton;
import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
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
 * Behaves like the horizontal toolbar, with the list arranged in a column and scrolled vertically.
 */
public class VerticalToolBar extends BasePanel {

    /**
     * Used by ItemList.scrollToButton, which does nothing while it is null.
     */
    private JScrollPane scrollPane;
    /**
     * Set once in the constructor; its children are replaced whenever update runs.
     */
    private ItemList itemPanel;
    private JideButton addButton;
    private JideButton removeAllButton;
    private JideButton removeButton;
    private JideButton resetButton;
    private JPanel buttonPanel;
    private JLabel titleLabel;
    private JSeparator separator;

    /**
     * initComponents must come first because it installs the BorderLayout used by add with
     * BorderLayout.CENTER.
     */
    public VerticalToolBar(ToolbarDescr descr, ToolbarDescr defaults) {
        super(descr, defaults);

        initComponents();
        itemPanel = new ItemList();
        itemPanel.init();

        // Only vertical scrolling is allowed; after each layout the top settings panel repositions
        // so it follows the moved items.
        scrollPane = new JScrollPane(itemPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {
            @Override
            public void doLayout() {
                super.doLayout();
                ToolbarsSettingsPanel topPanel = findTopPanel();
                if (topPanel != null) {
                    topPanel.positionPanel();
                }
            }
        };
        // An arrow step scrolls half a toolbar size, for example 16 pixels if getToolbarSize
        // returned 32.
        scrollPane.getVerticalScrollBar().setUnitIncrement(SwingUtils.getToolbarSize() / 2);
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
     * Position among real buttons only, matching the parent's list; -1 when no real button is
     * highlighted.
     */
    public int getSelectedIndex() {
        return itemPanel.getSelectedIndex();
    }

    @Override
    public void update() {
        itemPanel.rebuildItems();
    }

    /**
     * Lays out the title on top and the control panel at the bottom.
     */
    private void initComponents() {
        titleLabel = new JLabel();
        buttonPanel = new JPanel();
        separator = new JSeparator();
        addButton = new JideButton();
        removeButton = new JideButton();
        removeAllButton = new JideButton();
        resetButton = new JideButton();

        setBorder(BorderFactory.createEtchedBorder());
        setLayout(new BorderLayout());

        titleLabel.setBackground(new Color(56, 79, 107));
        // Keeps the font's existing style bits and adds bold.
        titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getStyle() | Font.BOLD));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // Shown until setLabel replaces it.
        titleLabel.setText("Tlb");
        titleLabel.setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 2));
        titleLabel.setOpaque(true);
        add(titleLabel, BorderLayout.NORTH);

        addButton.setToolTipText(Messages.getPrimaryLogger().getMessage("toolbar.addButton"));
        addButton.setFocusPainted(false);

        // Icons are square at getButtonSize on each side so the controls line up.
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

        // Places the separator across the top, add, remove and remove-all in one row, and reset on
        // the row below.
        GroupLayout jPanel3Layout = new GroupLayout(buttonPanel);
        buttonPanel.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel3Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(separator)
                                        .addGroup(jPanel3Layout.createSequentialGroup()
                                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(jPanel3Layout.createSequentialGroup()
                                                                .addComponent(addButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                .addGap(0, 0, 0)
                                                                .addComponent(removeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                .addGap(0, 0, 0)
                                                                .addComponent(removeAllButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                                        .addComponent(resetButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                                .addGap(0, 0, Short.MAX_VALUE)))
                                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                                .addGap(0, 0, 0)
                                .addComponent(separator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(removeAllButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(removeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(addButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(0, 0, 0)
                                .addComponent(resetButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // PAGE_END places the controls after the list along the vertical axis.
        add(buttonPanel, BorderLayout.PAGE_END);
    }

    /**
     * Inserts after the selected button or appends, selects the new item if the list holds it,
     * then scrolls to it.
     */
    private void onAddClicked(ActionEvent evt) {

        if (getParentPanel() != null) {
            ButtonDescr b = new ButtonDescr();
            // A fresh descriptor starts with the "genericNop" action id.
            b.setActionId("genericNop");

            // If the third button is selected the index is 2 and the new button goes to position
            // 3; -1 appends at the end.
            int index = getSelectedIndex();
            if (index >= 0) {
                getParentPanel().insertButton(index + 1, b);
            } else {
                getParentPanel().addButton(b);
            }

            // Null when the list does not yet contain the new descriptor, in which case nothing
            // gets selected.
            ToolbarItem report = itemPanel.findButton(b);
            if (report != null) {
                setReport(report);
            }

            // A single run 50 ms later lets the queued layout give the item real bounds before
            // scrolling.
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
     * Removes the highlighted item's descriptor from the parent when there is one.
     */
    private void onRemoveClicked(ActionEvent evt) {

        if (getParentPanel() != null) {
            ToolbarItem report = getReport();
            if (report != null) {
                getParentPanel().removeButton(report.getItem());
            }
            // Always clears the selection and hides the settings panel, even if nothing was
            // removed.
            refresh();
        }
    }

    /**
     * Clears all of the parent's buttons, then the selection.
     */
    private void onRemoveAllClicked(ActionEvent evt) {

        if (getParentPanel() != null) {
            getParentPanel().clearButtons();
            refresh();
        }
    }

    /**
     * Delegates to the inherited registerModel and then clears the selection, since earlier items
     * may be gone.
     */
    private void onResetClicked(ActionEvent evt) {

        if (getParentPanel() != null) {
            registerModel();
            refresh();
        }
    }


    /**
     * Column of ToolbarItem slots that holds the selection state for this toolbar.
     */
    public class ItemList extends JPanel implements MouseListener {

        private ColumnLayout layout;

        public void init() {
            layout = new ColumnLayout();
            // Passes 0 to ColumnLayout for alignment and a gap of 0, so items sit directly against
            // each other.
            layout.setAlignment(0);
            layout.setGap(0);
            setLayout(layout);
            // Receives clicks on the list itself so they can clear the selection.
            addMouseListener(this);
        }

        /**
         * Builds 2n+1 items for n buttons, for example P B P for one button, and none for an empty
         * list.
         */
        public void rebuildItems() {
            removeAll();
            // The raw list comes from the inherited parentPanel; its elements are cast to
            // ButtonDescr.
            ArrayList items = parentPanel.getButtons();

            // Each button is surrounded by placeholder slots
            for (int i = 0; i < items.size(); i++) {
                // Only the first pass sees an empty list after removeAll, so exactly one leading
                // placeholder is added.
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
            // Needed after replacing children so the column is laid out and painted again.
            revalidate();
            repaint();
         }


        /**
         * First item whose descriptor matches by ObjectUtil.equalsNullSafe, or null if none does.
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
         * A null item maps to an empty rectangle at the origin.
         */
        private Rectangle boundsOf(ToolbarItem report) {
            Rectangle bounds = new Rectangle(0, 0, 0, 0);
            if (report != null) {
                bounds = report.getBounds();
            }
            return bounds;
        }

        /**
         * Moves the view only when the item is not fully visible, putting its top edge at the
         * viewport's middle.
         */
        private void scrollToButton(ToolbarItem report) {
            if (scrollPane == null || scrollPane.getViewport() == null) { return; }

            Rectangle b = boundsOf(report);
            JViewport viewport = scrollPane.getViewport();
            if (viewport.getViewRect().contains(b)) { return; }

            // With b.y 900 and a viewport 300 high, y becomes 750; negative results are clamped to
            // 0.
            int y = b.y - (viewport.getHeight()/2);
            if (y < 0) {
                y = 0;
            }

            viewport.setViewPosition(new Point(0, y));
        }

        /**
         * Matching is by instance, not by descriptor; settings and the top panel are updated only
         * for that item.
         */
        private void selectButton(ToolbarItem report) {
            ToolbarsSettingsPanel topPanel = findTopPanel();
            if (topPanel != null) {
                // With a top panel, clearing is left to collapseToolbars; otherwise this list
                // clears itself.
                topPanel.collapseToolbars();
            } else {
                deselectAll();
            }
            Component comps[] = getComponents();
            for (int i = 0; i < comps.length; i++) {
                if (comps[i] instanceof ToolbarItem) {
                    if (comps[i] == report) {
                        ((ToolbarItem) comps[i]).setHighlighted(true);

                        // The settings panel opens only if settings exists and a top panel was
                        // found.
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
         * Unhighlights all items, placeholders included, and hides the top settings panel.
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
         * May return a highlighted placeholder, which getSelectedIndex would report as -1.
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
         * For P B0 P B1 P B2 P with B2 highlighted the result is 2, because placeholders are not
         * counted.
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
         * Clicking empty list space clears the selection.
         */
        public void mouseClicked(MouseEvent evt) {
            deselectAll();
        }

        /**
         * These MouseListener methods exist only to satisfy the interface.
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
