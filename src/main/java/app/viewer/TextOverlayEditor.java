/*
 * Swing panel that edits the ordered lines of an OverlayText: a LineListPanel shows one row per
 * line with placeholder rows between them, and add/remove buttons change the model. Rows and model
 * are kept in step both ways: onChanged rebuilds the rows from the model on every notification,
 * while refreshLines writes the row order back with this editor detached as listener. Selecting a
 * row highlights it, passes its line to the ElementPanel given to setListener, and asks an
 * enclosing MetadataPanel, if any, to refresh its overlay and corners. The constructor does not
 * register for notifications; notifyChanged or refreshLines does.
 */
package app.viewer;

import com.jidesoft.swing.JideButton;
import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

public class TextOverlayEditor extends JPanel implements ChangeListener2{
    
    /**
     * The edited overlay; the listener and button methods do nothing when it is null, but
     * rebuildRows and writeRowsToModel require it to be non-null.
     */
    private OverlayText model;
    private LineListPanel linesPanel;
    /**
     * Receives the data item of the selected row; while null, selection only highlights and
     * corners are not refreshed.
     */
    private ElementPanel listener;
    
    public TextOverlayEditor(OverlayText model) {
      this.model = model;
      // initComponents installs the BorderLayout that the CENTER constraint below relies on, so it
      // has to run before the rows panel is added.
      this.initComponents();
      
      this.linesPanel = new LineListPanel();
      // initPanel sets the column layout and click listener; the panel holds no rows until
      // rebuildRows or onChanged fills it.
      this.linesPanel.initPanel();
      
      this.add(linesPanel, BorderLayout.CENTER);
    }
    
    /**
     * Registers for model notifications so later model edits rebuild the rows through onChanged.
     */
    public void notifyChanged() {
      if (this.model != null) {
        this.model.addListener(this);
      }
    }

    public OverlayText getModel() {
      return model;
    }

    public LineListPanel getLinesPanel() {
      return linesPanel;
    }
    
    public MetadataPanel getParentEditor() {
      // Nearest MetadataPanel ancestor, or null while this editor sits outside one; selection code
      // then falls back to local deselection.
      return (MetadataPanel) SwingUtilities.getAncestorOfClass(MetadataPanel.class, this);
    }

    public void setTitle(String string) {
      this.titleLabel.setText(string);
    }

    public void setListener(ElementPanel listener) {
      this.listener = listener;
    }
    
    /**
     * Copies the current row order into the model. The editor is detached first so notifications
     * from clearLines or addLine cannot reach onChanged and rebuild the rows while they are being
     * read; reattaching afterwards also registers it if it was not before.
     */
    public void refreshLines() {
      if (this.model != null) {
        this.model.removeListener(this);
        
        this.linesPanel.writeRowsToModel();
        
        this.model.addListener(this);
      }
    }
    
    public void rebuildLines() {
      this.linesPanel.rebuildRows();
    }

    /**
     * Does nothing when no row holds tl.
     */
    public void selectLine(OverlayTextLines tl)  {
      DraggableItemLabel2 row = this.linesPanel.findRow(tl);
      if (row != null) {
        this.selectRow(row);
      }
    }
    
    public void selectRow(DraggableItemLabel2 row) {
      this.linesPanel.selectRow(row);
    }
    
    public void clearSelection() {
      this.linesPanel.deselectAll();
    }

    public DraggableItemLabel2 getLastEditableRow() {
      return this.linesPanel.findLastEditableRow();
    }    

    public DraggableItemLabel2 getSelectedRow() {
      return this.linesPanel.findSelectedRow();
    }    
    
    /**
     * Discards and recreates every row, so highlights are lost; callers reselect afterwards, as
     * onAddLine does.
     */
    @Override
    public void onChanged(OverlayText object) {
      this.linesPanel.rebuildRows();
    }
    
    /**
     * Vertical list whose only components are DraggableItemLabel2 rows, in display order; every
     * lookup walks getComponents in that order.
     */
    public class LineListPanel extends JPanel implements MouseListener {
      private ColumnLayout rowLayout;   
      
      public LineListPanel() {
      }
      
      public void initPanel() {
        this.rowLayout = new ColumnLayout();
        this.rowLayout.setAlignment(0);
        this.rowLayout.setFill(0);
        
        this.setLayout(this.rowLayout);
        
        this.addMouseListener(this);
      }
      
      /**
       * Rebuilds the model's line list from the non-placeholder rows in on-screen order, so the
       * row order becomes the model order; placeholders and rows without a data item are skipped.
       */
      public void writeRowsToModel() {
        model.clearLines();
        
        Component[] comp = this.getComponents();
        
        for (int i=0; i<comp.length; i++) {
          if (comp[i] instanceof DraggableItemLabel2) {
            if (!((DraggableItemLabel2)comp[i]).isPlaceholder() && ((DraggableItemLabel2)comp[i]).getDataItem() != null) {
              model.addLine(((DraggableItemLabel2)comp[i]).getDataItem());
            }
          }
        }
      }
      
      /**
       * Puts a placeholder before the first line and after every line: lines L1 and L2 give P, L1,
       * P, L2, P, five components, in general 2n+1. The leading placeholder is added on the first
       * pass only, when removeAll has left the panel empty; with no lines the panel stays empty,
       * with no placeholder at all.
       */
      public void rebuildRows() {
        this.removeAll();
       
        ArrayList types = model.getLines();
        
        for (int i=0; i<types.size(); i++) {
          if (this.getComponentCount() == 0) {
            DraggableItemLabel2 row1 = new DraggableItemLabel2(null, true);
            row1.initialize();
            this.add(row1);
          }
          
          DraggableItemLabel2 row = new DraggableItemLabel2((OverlayTextLines) types.get(i), false);
          row.initialize();

          this.add(row);
          
          DraggableItemLabel2 row2 = new DraggableItemLabel2(null, true);
          row2.initialize();
          this.add(row2);
        }
        
        this.revalidate();
        this.repaint();
      }
      
      private DraggableItemLabel2 findRow(OverlayTextLines sb) {
        Component[] comp = this.getComponents();
        
        for (int i=0; i<comp.length; i++) {
          if (comp[i] instanceof DraggableItemLabel2) {
            if (ObjectUtil.equalsNullSafe(((DraggableItemLabel2)comp[i]).getDataItem(), sb)) {
              return (DraggableItemLabel2) comp[i];
            }
          }
        }
        
        return null;
      }
     
      /**
       * Only the identical row object is highlighted and forwarded to the listener. Earlier
       * highlights are cleared here only when no MetadataPanel ancestor exists; with one,
       * refreshOverlay is called instead.
       */
      private void selectRow(DraggableItemLabel2 row) {
        MetadataPanel mdp = getParentEditor();
        if (mdp != null) {
          mdp.refreshOverlay();
        } else {
          this.deselectAll();
        }
        
        Component[] comp = this.getComponents();
        
        for (int i=0; i<comp.length; i++) {
          if (comp[i] instanceof DraggableItemLabel2) {
            if (comp[i] == row) {
              ((DraggableItemLabel2)comp[i]).setHighlighted(true);

              // refreshCorners runs only when a listener is set, and only after setModel has
              // received the row's data item.
              if (listener != null) {
                listener.setModel(row.getDataItem());

                if (mdp != null) {
                  mdp.getOverlayPanel().refreshCorners();
                }
              }
            }
          }
        }
      }
      
      private void deselectAll() {
        Component[] comp = this.getComponents();
        
        for (int i=0; i<comp.length; i++) {
          if (comp[i] instanceof DraggableItemLabel2) {            
              ((DraggableItemLabel2)comp[i]).setHighlighted(false);
          }
        }
        
        MetadataPanel mdp = getParentEditor();
        if (mdp != null) {
          mdp.getOverlayPanel().updateCorners();
        }
      }
      
      /**
       * Scans from the end, skipping the trailing placeholder, and returns the last real row, or
       * null when there are no lines.
       */
      private DraggableItemLabel2 findLastEditableRow() {
        Component[] comp = this.getComponents();
        
        for (int i=comp.length-1; i >= 0; i--) {
          if (comp[i] instanceof DraggableItemLabel2) {
            if (!((DraggableItemLabel2)comp[i]).isPlaceholder()) {
              return (DraggableItemLabel2) comp[i];
            }
          }
        }
        
        return null;
      }
      
      /**
       * First highlighted row in display order, or null.
       */
      private DraggableItemLabel2 findSelectedRow() {
        Component[] comp = this.getComponents();
        
        for (int i=0; i<comp.length; i++) {
          if (comp[i] instanceof DraggableItemLabel2) {
            if (((DraggableItemLabel2)comp[i]).isHighlighted()) {
              return (DraggableItemLabel2) comp[i];
            }
          }
        }
        
        return null;
      }
      
      public ColumnLayout getRowLayout() {
        return rowLayout;
      }

      /**
       * A click on the panel outside any row runs the same reset as the start of selectRow but
       * selects nothing.
       */
      public void mouseClicked(MouseEvent e) {
        MetadataPanel mdp = getParentEditor();
        if (mdp != null) {
          mdp.refreshOverlay();
        } else {
          this.deselectAll();
        }
      }

      public void mousePressed(MouseEvent e) {
      }

      public void mouseReleased(MouseEvent e) {
      }

      public void mouseEntered(MouseEvent e) {
      }

      public void mouseExited(MouseEvent e) {
      }      
    }
    
    /**
     * The description is built before adding, so size+1 is the new line's number: a model
     * described as "Header" with two lines yields "Header - line #3".
     */
    private void onAddLine(ActionEvent evt) {
      if (this.getModel() != null) {
        OverlayTextLines line = new OverlayTextLines();
        line.setDescription(this.getModel().getDescription() + " - line #" + (this.getModel().getLines().size() + 1));
        this.getModel().addLine(line);
      
        // Selects the last real row present now; that row is the new line only if the model's
        // notification has already rebuilt the rows through onChanged.
        DraggableItemLabel2 lastRow = this.getLastEditableRow();
        if (lastRow != null) {
          this.selectRow(lastRow);
        }  
      }
    }

    /**
     * Removes the selected row's line from the model; highlights are cleared even when nothing was
     * selected.
     */
    private void onRemoveLine(ActionEvent evt) {
      if (this.getModel() != null) {
        DraggableItemLabel2 sel = this.getSelectedRow();
        if (sel != null) {
          this.getModel().removeLine(sel.getDataItem());
        }

        this.clearSelection();
      }
    }
    
    /**
     * Empties the model and clears highlights; the rows go away only when a model notification
     * reaches onChanged.
     */
    private void onRemoveAllLines(ActionEvent evt) {
      if (this.getModel() != null) {
        this.getModel().clearLines();
        this.clearSelection();
      }
    }
        
    /**
     * Components built by initComponents; titleLabel is the only one changed afterwards, through
     * setTitle.
     */
    private JideButton addButton;
    private JideButton removeAllButton;
    private JideButton removeButton;
    private JPanel bottomPanel;
    private JPanel centerPanel;
    private JLabel titleLabel;
    private JPanel headerPanel;
    private JSeparator separator;
           
  
    /**
     * Builds the title header and a bottom panel holding a separator, the three buttons and,
     * beneath them, the header inside centerPanel, then docks that panel at PAGE_END so the rows
     * take the remaining height.
     */
    private void initComponents() {

        headerPanel = new JPanel();
        titleLabel = new JLabel();
        bottomPanel = new JPanel();
        separator = new JSeparator();
        addButton = new JideButton();
        removeButton = new JideButton();
        removeAllButton = new JideButton();
        centerPanel = new JPanel();

        headerPanel.setBackground(new Color(56, 79, 107));

        titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getStyle() | Font.BOLD));
        // Initial title comes from key textOverlay.topLeft until setTitle replaces it.
        titleLabel.setText(Messages.getPrimaryLogger().getString("textOverlay.topLeft"));

        GroupLayout headerPanelLayout = new GroupLayout(headerPanel);
        headerPanel.setLayout(headerPanelLayout);
        headerPanelLayout.setHorizontalGroup(
                headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(headerPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(titleLabel)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        headerPanelLayout.setVerticalGroup(
                headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(headerPanelLayout.createSequentialGroup()
                                .addGap(2, 2, 2)
                                .addComponent(titleLabel)
                                .addGap(2, 2, 2))
        );

        setBorder(BorderFactory.createEtchedBorder());
        setLayout(new BorderLayout());

        addButton.setToolTipText(Messages.getPrimaryLogger().getString("textOverlay.addLine"));
        addButton.setFocusPainted(false);

        SVGIcon addSvg = SwingUtils.loadSvgIcon("Add.svg");
        addSvg.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        addButton.setIcon(addSvg);

        addButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                onAddLine(evt);
            }
        });

        removeButton.setToolTipText(Messages.getPrimaryLogger().getString("textOverlay.removeLine"));
        removeButton.setFocusPainted(false);

        SVGIcon removeSvg = SwingUtils.loadSvgIcon("Remove.svg");
        removeSvg.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        removeButton.setIcon(removeSvg);
        removeButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {

                onRemoveLine(evt);
            }
        });


        removeAllButton.setToolTipText(Messages.getPrimaryLogger().getString("textOverlay.removeAllLines"));
        removeAllButton.setFocusPainted(false);

        SVGIcon removeAllSvg = SwingUtils.loadSvgIcon("RemoveAll.svg");
        removeAllSvg.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
        removeAllButton.setIcon(removeAllSvg);
        removeAllButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {

                onRemoveAllLines(evt);
            }
        });

        centerPanel.setLayout(new BorderLayout());
        centerPanel.add(headerPanel, BorderLayout.CENTER);

        GroupLayout bottomPanelLayout = new GroupLayout(bottomPanel);
        bottomPanel.setLayout(bottomPanelLayout);
        bottomPanelLayout.setHorizontalGroup(
                bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, bottomPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(separator)
                                        .addGroup(bottomPanelLayout.createSequentialGroup()
                                                .addComponent(addButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(removeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(removeAllButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addGap(0, 0, Short.MAX_VALUE)))
                                .addContainerGap())
                        .addComponent(centerPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        bottomPanelLayout.setVerticalGroup(
                bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, bottomPanelLayout.createSequentialGroup()
                                .addGap(0, 0, 0)
                                .addComponent(separator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(removeAllButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(removeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(addButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(centerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE))
        );

        add(bottomPanel, BorderLayout.PAGE_END);
    }
    
}
