/*
 * Builds a narrow vertical tool column for a print layout. It shows two mouse-hint icons, a
 * separator, four import buttons, and two buttons that apply the current image settings. Each
 * button forwards its click to the ViewerController given to the constructor. The icons are
 * static, loaded once when the class is initialised, and shared by every panel instance. The
 * GroupLayout stacks the components top to bottom and gives them a common width.
 */
package app.viewer;

import com.jidesoft.swing.JideButton;
import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * Panel with mouse hints and buttons for importing images into the print
 * layout and applying the current image settings to its image boxes.
 */

public class PrintImportPanel extends JPanel {

	/**
	 * Static icons shared by all instances, each sized to a square of the large button size when
	 * the class is initialised.
	 */
	public static final SVGIcon mouseLeftPanIcon;
        public static final SVGIcon mouseWheelZoomIcon;
        public static final SVGIcon printCurScreenIcon;
        public static final SVGIcon printCurSeriesIcon;
        public static final SVGIcon printCurStudyIcon;
        public static final SVGIcon printKeyImagesIcon;
        public static final SVGIcon printAllSelCurSheetIcon;
        public static final SVGIcon printAllSelAllSheetsIcon;
        
	/**
	 * Runs once per class load, before any panel is built. initComponents relies on these fields
	 * being set, because it assigns the icons directly to the labels and buttons.
	 */
	static
        {
            // A square of the large button size, applied as each icon's preferred size so that
            // every label and button has the same icon area.
            Dimension largeBtnDim = new Dimension(SwingUtils.getLargeButtonSize(), SwingUtils.getLargeButtonSize());

            mouseLeftPanIcon = SwingUtils.loadSvgIcon("MouseLeftPan.svg");
            mouseLeftPanIcon.setPreferredSize(largeBtnDim);
            
            mouseWheelZoomIcon = SwingUtils.loadSvgIcon("MouseWheelZoom.svg");
            mouseWheelZoomIcon.setPreferredSize(largeBtnDim);
			
            printCurScreenIcon = SwingUtils.loadSvgIcon("PrintImportCurScreen.svg");
            printCurScreenIcon.setPreferredSize(largeBtnDim);
            
            printCurSeriesIcon = SwingUtils.loadSvgIcon("PrintImportCurSeries.svg");
            printCurSeriesIcon.setPreferredSize(largeBtnDim);
		
            printCurStudyIcon = SwingUtils.loadSvgIcon("PrintImportCurStudy.svg");
            printCurStudyIcon.setPreferredSize(largeBtnDim);
		
            printKeyImagesIcon = SwingUtils.loadSvgIcon("PrintImportKeyImages.svg");
            printKeyImagesIcon.setPreferredSize(largeBtnDim);
		
            printAllSelCurSheetIcon = SwingUtils.loadSvgIcon("PrintAllViewsAsSelCurSheet.svg");
            printAllSelCurSheetIcon.setPreferredSize(largeBtnDim);
		
            printAllSelAllSheetsIcon = SwingUtils.loadSvgIcon("PrintAllViewsAsSelAllSheets.svg");
            printAllSelAllSheetsIcon.setPreferredSize(largeBtnDim);
	}

        /**
         * Receives every action from the buttons. It is read only when a button is clicked, not
         * while the components are being built.
         */
        protected ViewerController controller;
    	private JideButton importCurSeriesButton;
        private JideButton importCurStudyButton;
        private JideButton importCurStudyScreenButton;
        private JideButton importKeyImagesButton;
        private JLabel mouseLeftPanLabel;
        private JLabel mouseWheelZoomLabel;
        private JideButton setAllBoxesButton;
        private JideButton setAllSheetBoxesButton;
        private JSeparator separator;

        /**
         * initComponents runs before the controller is stored. This works because the listeners
         * read the controller field only when a button is clicked.
         */
        public PrintImportPanel(ViewerController controller) {
                initComponents();
                this.controller = controller;
        }
        /**
         * Creates the labels, separator and buttons, sets icons and localised tooltips, wires each
         * button to its handler, and then lays everything out in one column.
         */
        private void initComponents() {
                mouseLeftPanLabel = new JLabel();
                mouseWheelZoomLabel = new JLabel();
                separator = new JSeparator();
                importCurStudyScreenButton = new JideButton();
                importCurSeriesButton = new JideButton();
                importCurStudyButton = new JideButton();
                importKeyImagesButton = new JideButton();
                setAllSheetBoxesButton = new JideButton();
                setAllBoxesButton = new JideButton();
                // Each tooltip is looked up by message key through Messages.getPrimaryLogger(), so
                // the visible text comes from the message resources rather than from this class.
                mouseLeftPanLabel.setIcon(mouseLeftPanIcon);
                mouseLeftPanLabel.setToolTipText(Messages.getPrimaryLogger().getMessage("printFrame.mouseLeftPan"));
                mouseWheelZoomLabel.setIcon(mouseWheelZoomIcon);
                mouseWheelZoomLabel.setToolTipText(Messages.getPrimaryLogger().getMessage("printFrame.mouseWheelZoom"));
                importCurStudyScreenButton.setIcon(printCurScreenIcon);
                importCurStudyScreenButton.setToolTipText(Messages.getPrimaryLogger().getMessage("printFrame.importCurStudyScreen"));
                // Each anonymous listener only forwards the event to a private handler. The
                // handlers ignore the event object and do their work through the controller.
                importCurStudyScreenButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                onImportCurStudyScreen(evt);
                        }
                });
                importCurSeriesButton.setIcon(printCurSeriesIcon);
                importCurSeriesButton.setToolTipText(Messages.getPrimaryLogger().getMessage("printFrame.importCurSeries"));
                importCurSeriesButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                onImportCurSeries(evt);
                        }
                });
                importCurStudyButton.setIcon(printCurStudyIcon);
                importCurStudyButton.setToolTipText(Messages.getPrimaryLogger().getMessage("printFrame.importCurStudy"));
                importCurStudyButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                onImportCurStudy(evt);
                        }
                });
                importKeyImagesButton.setIcon(printKeyImagesIcon);
                importKeyImagesButton.setToolTipText(Messages.getPrimaryLogger().getMessage("printFrame.importKeyImages"));
                importKeyImagesButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                onImportKeyImages(evt);
                        }
                });
                setAllSheetBoxesButton.setIcon(printAllSelCurSheetIcon);
                setAllSheetBoxesButton.setToolTipText(Messages.getPrimaryLogger().getMessage("printFrame.setAllImgBoxesInSheetAsCurrent"));
                setAllSheetBoxesButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                onSetAllBoxesInSheet(evt);
                        }
                });
                setAllBoxesButton.setIcon(printAllSelAllSheetsIcon);
                setAllBoxesButton.setToolTipText(Messages.getPrimaryLogger().getMessage("printFrame.setAllImgBoxesAsCurrent"));
                setAllBoxesButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                onSetAllBoxes(evt);
                        }
                });
                // GroupLayout is installed on the panel itself, so this panel's sizing is decided
                // by the groups defined below.
                GroupLayout layout = new GroupLayout(this);
                setLayout(layout);
                // Horizontally, every row has a 4-pixel margin on the left and on the right. The
                // buttons are held at their preferred widths, and the separator stretches across
                // the inner width of the column.
                layout.setHorizontalGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addGap(4, 4, 4)
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addComponent(mouseLeftPanLabel)
                                                                        .addComponent(mouseWheelZoomLabel)))
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addGap(4, 4, 4)
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addComponent(importCurStudyScreenButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(importCurSeriesButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(importCurStudyButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(importKeyImagesButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(setAllSheetBoxesButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(setAllBoxesButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))))
                                                .addGap(4, 4, 4))
                                        .addGroup(layout.createSequentialGroup()
                                                .addGap(4, 4, 4)
                                                .addComponent(separator)))
                                .addGap(4, 4, 4))
                );
                // Gives the two hint labels and all six buttons the same width, that of the widest
                // one, so the column lines up even when icon widths differ.
                layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {importCurSeriesButton, importCurStudyButton, importCurStudyScreenButton, importKeyImagesButton, mouseLeftPanLabel, mouseWheelZoomLabel, setAllBoxesButton, setAllSheetBoxesButton});
                // Vertically, the two hint labels come first, followed by the 2-pixel separator
                // with 18-pixel gaps above and below it. Next come the four import buttons,
                // another 18-pixel gap, and the two apply buttons. The final container gap can
                // grow up to Short.MAX_VALUE, so any extra height collects at the bottom and the
                // controls stay pinned to the top.
                layout.setVerticalGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(mouseLeftPanLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(mouseWheelZoomLabel)
                                .addGap(18, 18, 18)
                                .addComponent(separator, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(importCurStudyScreenButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(importCurSeriesButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(importCurStudyButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(importKeyImagesButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(setAllSheetBoxesButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(setAllBoxesButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(-1, Short.MAX_VALUE))
                );
        }
        private void onImportCurStudyScreen(ActionEvent evt) {
            controller.fitToImage();
        }
        private void onImportCurSeries(ActionEvent evt) {
            controller.fillFromImages();
        }
        private void onImportCurStudy(ActionEvent evt) {
            controller.fillFromStudy();
        }
        private void onImportKeyImages(ActionEvent evt) {
            controller.fillFromSeriesList();
        }
        /**
         * Applies the controller's current filter to the cells of the current page only. It does
         * nothing when there is no filter or no current page.
         */
        private void onSetAllBoxesInSheet(ActionEvent evt) {
            ImagePanel filter = controller.getFilter();
            if(filter != null) {
                PrintLayoutPanel2 page = controller.getCurrentPage();
		// The page is checked separately from the filter, so a filter with no open page is
		// silently ignored.
		if(page != null)
			page.applyToCells(filter);
            }
        }
        /**
         * Unlike the sheet-only handler, this one needs no current page. The controller itself
         * applies the filter across the whole layout, and nothing happens when no filter is
         * available.
         */
        private void onSetAllBoxes(ActionEvent evt) {
            ImagePanel filter = controller.getFilter();
            if(filter != null)
                controller.applyFilter(filter);
        }
}
