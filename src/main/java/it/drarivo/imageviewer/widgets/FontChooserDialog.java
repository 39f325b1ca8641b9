/*
 * A modal dialog for picking font family, size, bold, italic and color, with a label that previews
 * the current choice. The constructor lays out all controls and wires every list, checkbox and
 * combo box change to updatePreview. A caller seeds the controls with setAttributes, shows the
 * dialog, then reads getResult and, on OK, getAttributes, which writes the controls back into the
 * copy taken by setAttributes.
 */
package it.drarivo.imageviewer.widgets;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class FontChooserDialog extends JDialog { 
    private ImageViewer viewer = null;
    public FontChooserDialog(JDialog parent, ImageViewer viewer) {
        super(parent, "Font Chooser", true);
        // The field initializers declared below run after super() and before this body, so buildUi
        // can already use familyList, sizeList and the checkboxes.
        this.viewer = viewer;
        //create the dialog
        buildUi();
    }

    /**
     * Stays CLOSED_OPTION if the window is closed without OK or Cancel; the buttons set OK_OPTION
     * or CANCEL_OPTION before disposing.
     */
    protected int result = JOptionPane.CLOSED_OPTION;
    
    /**
     * Filled from the static fontFamilies array, which is computed once from the local graphics
     * environment when the class loads.
     */
    protected LabeledListPanel familyList = 
        new LabeledListPanel(fontFamilies, "Name:");
    protected LabeledListPanel sizeList = 
        new LabeledListPanel(fontSizes, "Size:");
    /**
     * Stays null until setAttributes runs; getAttributes writes into and returns this same object.
     */
    protected MutableAttributeSet attributes;
    protected JCheckBox boldBox = new JCheckBox("Bold");
    protected JCheckBox italicBox = new JCheckBox("Italic");
    protected ColorComboBox colorBox;
    protected PreviewLabel previewLabel;
    

    public static String fontFamilies[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    public static String fontSizes[] = {
        "8", "9", "10", "11", "12",
        "14", "16", "18", "20", "22", 
        "24", "26", "28", "36", "48", "72"};

    private void buildUi() {
        getContentPane().setLayout(
          new BoxLayout(getContentPane(),BoxLayout.Y_AXIS));
        /*
         * Family and Size
         */
        JPanel topPanel = new JPanel(new GridLayout(1, 2, 10, 2));
        topPanel.setBorder(new TitledBorder(new EtchedBorder(),"Font"));
        topPanel.add(familyList);
        topPanel.add(sizeList);
        getContentPane().add(topPanel);
        /*
         * Effects (i.e. style)
         */
        JPanel stylePanel = new JPanel(new GridLayout(1, 2, 10, 5));
        stylePanel.setBorder(new TitledBorder(new EtchedBorder(),"Effects"));
        stylePanel.add(boldBox);
        stylePanel.add(italicBox);
        getContentPane().add(stylePanel);
        /*
         * Color
         */
        getContentPane().add(Box.createVerticalStrut(5));
        JPanel colorPanel = new JPanel();
        colorPanel.setLayout(new BoxLayout(colorPanel, BoxLayout.X_AXIS));
        colorPanel.add(Box.createHorizontalStrut(10));
        JLabel jclabel = new JLabel("Color:");
        colorPanel.add(jclabel);
        colorPanel.add(Box.createHorizontalStrut(20));
        colorBox = new ColorComboBox();
        jclabel.setLabelFor(colorBox);
        colorBox.setToolTipText("Font color");
        ToolTipManager.sharedInstance().registerComponent(colorBox);
        colorPanel.add(colorBox);
        colorPanel.add(Box.createHorizontalStrut(10));
        getContentPane().add(colorPanel);
                
        
        /*
         * Preview
         */
        JPanel previewPanel = new JPanel(new BorderLayout());
        previewPanel.setBorder(new TitledBorder(new EtchedBorder(),"Preview"));
        previewLabel = new PreviewLabel("Preview Font");
        previewPanel.add(previewLabel, BorderLayout.CENTER);
        getContentPane().add(previewPanel);
       
        JPanel oPanel = new JPanel(new FlowLayout());
        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 10, 2));
        JButton ok = new JButton("OK");
        ok.setToolTipText("Save and exit");
        // Pressing Enter triggers OK.
        getRootPane().setDefaultButton(ok);
        ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed (ActionEvent evt) {
                result = JOptionPane.OK_OPTION;
                dispose();
            }
        });
        buttonPanel.add(ok);

        JButton cancel = new JButton("Cancel");
        cancel.setToolTipText("Exit without save");
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed (ActionEvent evt) {
                result = JOptionPane.CANCEL_OPTION;
                dispose();
            }
        });
        buttonPanel.add(cancel);
        oPanel.add(buttonPanel);
        
        getContentPane().add(oPanel);
        pack();
        setResizable(false);
        
        
        // event handlers
        ListSelectionListener selectionListener = new ListSelectionListener() {
            @Override
            public void valueChanged (ListSelectionEvent evt) {
                updatePreview();
            }
        };
        familyList.addListSelectionListener(selectionListener);
        sizeList.addListSelectionListener(selectionListener);

        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                updatePreview();
            }
        };
        boldBox.addActionListener(actionListener);
        italicBox.addActionListener(actionListener);
        // Choosing a swatch fires an action event, so color changes refresh the preview as well.
        colorBox.addActionListener(actionListener);
        
        // Runs after pack, so the dialog is centred over its owner using its final size.
        setLocationRelativeTo(getOwner());
    }

    public void setPreviewText(String text) {
        previewLabel.setText(text);
    }

    public void setAttributes(AttributeSet a) {
        // Works on a copy, so later getAttributes calls never change the caller's set.
        attributes = new SimpleAttributeSet(a);
        /* Setup font family */
        String name = StyleConstants.getFontFamily(a);
        familyList.setSelected(name);
        /* Setup font size */
        int size = StyleConstants.getFontSize(a);
        sizeList.setSelectedInt(size);
        
        boldBox.setSelected(StyleConstants.isBold(a));
        italicBox.setSelected(StyleConstants.isItalic(a));
        // A foreground that is not one of the 64 swatches leaves the selection unchanged, because
        // the combo box is not editable.
        colorBox.setSelectedItem(StyleConstants.getForeground(a));
        updatePreview();
    }
    
    public AttributeSet getAttributes() {
        if (attributes == null) {
            // Without a prior setAttributes there is no set to fill, so null is returned even
            // after OK.
            return null;
        }
        /* Setup font family */
        StyleConstants.setFontFamily(attributes, familyList.getSelected());
        /* Setup font size */
        StyleConstants.setFontSize(attributes, sizeList.getSelectedInt());
        StyleConstants.setBold(attributes, boldBox.isSelected());
        StyleConstants.setItalic(attributes, italicBox.isSelected());
        StyleConstants.setForeground(attributes, (Color)colorBox.getSelectedItem());
        return attributes;
    }

    public int getResult() { return result; }

    protected void updatePreview() {
        String name = familyList.getSelected();

        int size = sizeList.getSelectedInt();
        // A non-positive size leaves the preview font and color as they were.
        if (size <= 0) {
            return;
        }
        
        int style = Font.PLAIN;
        if (boldBox.isSelected()) {
            // Style flags combine bitwise: with both boxes ticked, style becomes BOLD|ITALIC, that
            // is 1|2 = 3.
            style |= Font.BOLD;
        }
        if (italicBox.isSelected()) {
            style |= Font.ITALIC;
        }

        Font font = new Font(name, style, size);

        previewLabel.setFont(font);        
        Color color = (Color)colorBox.getSelectedItem();
        previewLabel.setForeground(color);
        previewLabel.repaint();
    }    
}
