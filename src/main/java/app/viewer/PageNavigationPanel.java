/*
 * Shows a toolbar for a multi-page print layout: buttons that append, insert, clear and remove
 * pages and step between them, plus a "current / total" page label. Each button forwards to the
 * ViewerController held in model; the three destructive actions first ask a yes/no question whose
 * owner is the controller's data source. The label is rewritten only in the PrintLayoutListener
 * callbacks for page count and selection changes, so it keeps its initial "1 / 1" until the
 * controller notifies this panel.
 */
package app.viewer;

import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.Dimension;

import javax.swing.JOptionPane;

public class PageNavigationPanel extends javax.swing.JPanel
implements PrintLayoutListener {
    
	/** Creates new form PageNavigationPanel */
	public PageNavigationPanel(ViewerController model) {
		initComponents();

		// Assigned after initComponents, which is safe because the button handlers read model only
		// when clicked and nothing reads it during construction.
		this.model = model;
	}

	public void attach() {
		model.removeListener(this);
	}

	public void detach() {
		model.addListener(this);
	}

	private void updatePageLabel() {
		// The selection index is zero-based while the label is one-based, so index 2 with 5 pages
		// reads "3 / 5".
		pageNumberLabel.setText((model.getSelectedIndex() + 1) + " / "
				+ model.getPageCount());
	}

	@Override
	public void onPageCountChanged(ViewerController controller, int pageCount) {
		// Both callbacks ignore their arguments and read index and count from model again, so the
		// label shows the controller's state at the time of the call.
		updatePageLabel();
	}

	@Override
	public void onSelectedPageChanged(ViewerController controller,
			PrintLayoutPanel2 oldPage, PrintLayoutPanel2 newPage, int pageIndex) {
		updatePageLabel();
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		appendButton = new com.jidesoft.swing.JideButton();
		insertButton = new com.jidesoft.swing.JideButton();
		clearButton = new com.jidesoft.swing.JideButton();
		removeButton = new com.jidesoft.swing.JideButton();
		removeAllButton = new com.jidesoft.swing.JideButton();
		prevButton = new com.jidesoft.swing.JideButton();
		curPageLabel = new javax.swing.JLabel();
		pageNumberLabel = new javax.swing.JLabel();
		nextButton = new com.jidesoft.swing.JideButton();

		// Each button takes one of the shared static icons, a tooltip looked up by message key,
		// and a listener that delegates to the matching on* handler.
		appendButton.setIcon(appendPageIcon);
		appendButton.setToolTipText(Messages.getPrimaryLogger().getString("printFrame.appendPage"));
		appendButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onAppendPage(evt);
			}
		});

		insertButton.setIcon(insertPageIcon);
		insertButton.setToolTipText(Messages.getPrimaryLogger().getString("printFrame.insertPage"));
		insertButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onInsertPage(evt);
			}
		});

		clearButton.setIcon(clearPageIcon);
		clearButton.setToolTipText(Messages.getPrimaryLogger().getString("printFrame.clearPage"));
		clearButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onClearPage(evt);
			}
		});

		removeButton.setIcon(removePageIcon);
		removeButton.setToolTipText(Messages.getPrimaryLogger().getString("printFrame.deletePage"));
		removeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onRemovePage(evt);
			}
		});

		removeAllButton.setIcon(removeAllPagesIcon);
		removeAllButton.setToolTipText(Messages.getPrimaryLogger().getString("printFrame.deleteAllPages"));
		removeAllButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onRemoveAllPages(evt);
			}
		});

		prevButton.setIcon(prevPageIcon);
		prevButton.setToolTipText(Messages.getPrimaryLogger().getString("printFrame.prevPage"));
		prevButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onPrevPage(evt);
			}
		});

		curPageLabel.setText(Messages.getPrimaryLogger().getString("printFrame.curPage"));

		// A placeholder text that stays until the first listener callback calls updatePageLabel.
		pageNumberLabel.setText("1 / 1");

		nextButton.setIcon(nextPageIcon);
		nextButton.setToolTipText(Messages.getPrimaryLogger().getString("printFrame.nextPage"));
		nextButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onNextPage(evt);
			}
		});

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		// The flexible leading gap of at least 89 pixels pushes all the controls toward the right
		// edge, and a fixed 50-pixel gap separates the page-editing buttons from the navigation
		// group.
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap(89, Short.MAX_VALUE)
						.addComponent(appendButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(insertButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(clearButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(removeButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(removeAllButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(50, 50, 50)
						.addComponent(prevButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(curPageLabel)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(pageNumberLabel)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(nextButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addContainerGap())
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addGap(4, 4, 4)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(clearButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(removeAllButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(insertButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(removeButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(nextButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(appendButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(prevButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(pageNumberLabel)
										.addComponent(curPageLabel)))
										.addGap(4, 4, 4))
				);
		// All buttons and both labels share one height, so the row stays level.
		layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {appendButton, clearButton, removeAllButton, removeButton, insertButton, nextButton, curPageLabel, pageNumberLabel, prevButton});

	}

	private void onNextPage(java.awt.event.ActionEvent evt) {                                    
		model.selectNext();
	}                                   

	private void onAppendPage(java.awt.event.ActionEvent evt) {                                      
		// The new page is selected by index getPageCount() - 1, read after addPage: with 3 pages
		// the count becomes 4 and index 3 is selected.
		model.addPage();
		model.setSelectedIndex(model.getPageCount() - 1);
	}                                     

	/**
	 * Asks for confirmation and returns early unless the answer is YES_OPTION, so a question closed
	 * without an answer removes nothing. The selected index is read after the dialog closes.
	 */
	private void onRemovePage(java.awt.event.ActionEvent evt) {                                      
		if(SwingUtils.showYesNoDialog(model.getDataSource(),
				Messages.getPrimaryLogger().getString("warn.removeCurPageConfirm.msg"),
				Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
				JOptionPane.YES_OPTION)
				!=
				JOptionPane.YES_OPTION)
			return;
		model.removePage(model.getSelectedIndex());
	}                                     

	private void onInsertPage(java.awt.event.ActionEvent evt) {                                      
		// Inserts at the index of the current selection and asks for no confirmation.
		model.insertPage(model.getSelectedIndex());
	}                                     

	private void onRemoveAllPages(java.awt.event.ActionEvent evt) {                                          
		// The same confirmation pattern as onRemovePage: any answer other than YES_OPTION returns
		// before clearPages is called.
		if(SwingUtils.showYesNoDialog(model.getDataSource(),
				Messages.getPrimaryLogger().getString("warn.removeAllPagesConfirm.msg"),
				Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
				JOptionPane.YES_OPTION)
				!=
				JOptionPane.YES_OPTION)
			return;
		model.clearPages();
	}                                         

	private void onClearPage(java.awt.event.ActionEvent evt) {                                     
		// This confirms first, then clears the current page's cells without removing the page
		// itself.
		if(SwingUtils.showYesNoDialog(model.getDataSource(),
				Messages.getPrimaryLogger().getString("warn.clearCurPageConfirm.msg"),
				Messages.getPrimaryLogger().getString("warn.dlg.generic.title"),
				JOptionPane.YES_OPTION)
				!=
				JOptionPane.YES_OPTION)
			return;
		// getCurrentPage can return null, and then a confirmed clear does nothing.
		if(model.getCurrentPage() != null)
			model.getCurrentPage().refreshCells();
	}                                    

	private void onPrevPage(java.awt.event.ActionEvent evt) {                                    
		model.selectPrevious();
	}                                   


	// Variables declaration
	private com.jidesoft.swing.JideButton appendButton;
	private com.jidesoft.swing.JideButton clearButton;
	private com.jidesoft.swing.JideButton removeAllButton;
	private com.jidesoft.swing.JideButton removeButton;
	private com.jidesoft.swing.JideButton insertButton;
	private com.jidesoft.swing.JideButton nextButton;
	private javax.swing.JLabel curPageLabel;
	private javax.swing.JLabel pageNumberLabel;
	private com.jidesoft.swing.JideButton prevButton;
	// End of variables declaration


	public static final SVGIcon nextPageIcon;
	public static final SVGIcon prevPageIcon;
	public static final SVGIcon appendPageIcon;
	public static final SVGIcon insertPageIcon;
	public static final SVGIcon removePageIcon;
	public static final SVGIcon clearPageIcon;
	public static final SVGIcon removeAllPagesIcon;
	
	/**
	 * The controller that every handler and callback reads from; it is set once in the
	 * constructor.
	 */
	protected ViewerController model;
	static {
		// One Dimension of the large button size is shared by all seven icons, which are loaded
		// once when the class is loaded and shared by every instance.
		Dimension d = new Dimension(SwingUtils.getLargeButtonSize(), SwingUtils.getLargeButtonSize());
		nextPageIcon = SwingUtils.loadSvgIcon("PrintNextPage.svg");
		nextPageIcon.setPreferredSize(d);
		prevPageIcon = SwingUtils.loadSvgIcon("PrintPrevPage.svg");
		prevPageIcon.setPreferredSize(d);
		appendPageIcon = SwingUtils.loadSvgIcon("PrintAppendPage.svg");
		appendPageIcon.setPreferredSize(d);
		insertPageIcon = SwingUtils.loadSvgIcon("PrintInsertPage.svg");
		insertPageIcon.setPreferredSize(d);
		clearPageIcon = SwingUtils.loadSvgIcon("PrintClearPage.svg");
		clearPageIcon.setPreferredSize(d);
		removePageIcon = SwingUtils.loadSvgIcon("PrintRemovePage.svg");
		removePageIcon.setPreferredSize(d);
		removeAllPagesIcon = SwingUtils.loadSvgIcon("PrintRemoveAllPages.svg");
		removeAllPagesIcon.setPreferredSize(d);
	}
}
