/*
 * Shows a modal dialog that lists the entries of the shared loader held by AppState in a
 * single-selection table and lets the user remove one entry, remove all entries, or close. The
 * table uses the loader itself as its model, so both removals act directly on the data the table
 * renders. initComponents builds and packs the whole layout and must run before the constructor
 * touches closeButton or centers the dialog, which depends on the packed size.
 */
package it.drarivo.imageviewer.frames;

import app.viewer.AppState;
import app.viewer.Messages;
import app.viewer.SwingUtils;
import app.viewer.ViewerFrame;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Component;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class MediaContentDialog extends JDialog {

	private ImageViewer imageViewer = null;
	private ViewerFrame parentFrame = null;

	/** Creates the media content dialog. */
	public MediaContentDialog(ImageViewer imageViewer, ViewerFrame owner) {
		// Passing true makes the dialog modal over the owner's window, so input to that window is
		// blocked while it is shown; a null owner throws a NullPointerException here.
		super(owner.getWindow(), true);
		this.imageViewer = imageViewer;
		parentFrame = owner;
		initComponents();
		// closeButton is null until initComponents has run, which is why these two calls come
		// after it; as the root pane's default button, Close fires when Enter is pressed.
		closeButton.setDefaultCapable(true);
		getRootPane().setDefaultButton(closeButton);
		// Centering comes last because pack() at the end of initComponents fixes the size used to
		// place the dialog.
		SwingUtils.centerDialog(this);
	}

	/**
	 * The selected view row is handed to the loader unchanged as its item index; -1 means nothing
	 * is selected, and then nothing is removed.
	 */
	public void removeSelected() {
		int selIndex = mediaTable.getSelectedRow();
		if (selIndex != -1) {
			AppState.getInstance().getLoader().removeItemAt(selIndex);
		}
	}

	/**
	 * Empties the shared loader in one call with no confirmation step, so every row of the table
	 * goes with it.
	 */
	public void clearAllMedia() {
		AppState.getInstance().getLoader().clear();
	}

	private javax.swing.ButtonGroup actionGroup;
	private javax.swing.JButton closeButton;
	private javax.swing.JTable mediaTable;
	private javax.swing.JButton removeAllButton;
	private javax.swing.JButton removeButton;
	private javax.swing.ButtonGroup selectionGroup;
	private javax.swing.JPanel tablePanel;
	private javax.swing.JScrollPane tableScroll;

	private void initComponents()
	{
		selectionGroup = new javax.swing.ButtonGroup();
		actionGroup = new javax.swing.ButtonGroup();
		tablePanel = new javax.swing.JPanel();
		tableScroll = new javax.swing.JScrollPane();
		mediaTable = new javax.swing.JTable();
		removeButton = new javax.swing.JButton();
		removeAllButton = new javax.swing.JButton();
		closeButton = new javax.swing.JButton();

		// Closing from the window frame disposes the dialog, just as the Close button does.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(Messages.getPrimaryLogger().getString(
				"viewEditMediaContentFrame.frameTitle"));

		// The panel border reuses the title key, so the title text appears both in the title bar
		// and around the table.
		tablePanel.setBorder(javax.swing.BorderFactory
				.createTitledBorder(Messages.getPrimaryLogger().getString(
						"viewEditMediaContentFrame.frameTitle")));

		// Using the loader as the model ties the rows to the loader's items, which lets
		// removeSelected use a row index as an item index.
		mediaTable.setModel(AppState.getInstance().getLoader());
		// Single selection keeps getSelectedRow the only row a removal can act on.
		mediaTable
				.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		tableScroll.setViewportView(mediaTable);
		// Columns are built from the model when it is set; these calls need it to have at least
		// two columns, otherwise getColumn throws ArrayIndexOutOfBoundsException.
		mediaTable.getColumnModel().getColumn(0).setPreferredWidth(150);
		mediaTable.getColumnModel().getColumn(1).setPreferredWidth(480);

		SwingUtils.styleTable(mediaTable);

		removeButton.setText(Messages.getPrimaryLogger().getString(
				"viewEditMediaContentFrame.removeCaption"));
		removeButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onRemoveClicked(evt);
			}
		});

		removeAllButton.setText(Messages.getPrimaryLogger().getString(
				"viewEditMediaContentFrame.removeAllCaption"));
		removeAllButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onRemoveAllClicked(evt);
			}
		});

		// Inner layout: the scroll pane starts at 648 pixels wide and can grow without limit, with
		// the Remove and Remove All buttons side by side beneath it.
		GroupLayout tablePanelLayout = new GroupLayout(
				tablePanel);
		tablePanel.setLayout(tablePanelLayout);
		tablePanelLayout
				.setHorizontalGroup(tablePanelLayout
						.createParallelGroup(
								GroupLayout.Alignment.LEADING)
						.addGroup(
								tablePanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												tablePanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																tableScroll,
																GroupLayout.DEFAULT_SIZE,
																648,
																Short.MAX_VALUE)
														.addGroup(
																tablePanelLayout
																		.createSequentialGroup()
																		.addComponent(
																				removeButton)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				removeAllButton)))
										.addContainerGap()));
		// Linking horizontally gives both buttons the width of the wider caption.
		tablePanelLayout
				.linkSize(
						SwingConstants.HORIZONTAL,
						new Component[] { removeAllButton,
								removeButton });

		// The scroll pane's height is pinned at 244 pixels (minimum, preferred and maximum), so
		// extra vertical space does not go to the table.
		tablePanelLayout
				.setVerticalGroup(tablePanelLayout
						.createParallelGroup(
								GroupLayout.Alignment.LEADING)
						.addGroup(
								tablePanelLayout
										.createSequentialGroup()
										.addComponent(
												tableScroll,
												GroupLayout.PREFERRED_SIZE,
												244,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												tablePanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(removeButton)
														.addComponent(removeAllButton))
										.addContainerGap()));
		tablePanelLayout
				.linkSize(
						SwingConstants.VERTICAL,
						new Component[] { removeAllButton,
								removeButton });

		closeButton.setText(Messages.getPrimaryLogger().getString(
				"viewEditMediaContentFrame.closeCaption"));
		closeButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onCloseClicked(evt);
			}
		});

		// Outer layout: the table panel fills the width and keeps its preferred height, and Close
		// sits right-aligned 18 pixels below it.
		GroupLayout layout = new GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(
								GroupLayout.Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																tablePanel,
																GroupLayout.Alignment.TRAILING,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addComponent(
																closeButton,
																GroupLayout.Alignment.TRAILING))
										.addContainerGap()));
		layout
				.setVerticalGroup(layout
						.createParallelGroup(
								GroupLayout.Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(
												tablePanel,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addGap(18, 18, 18).addComponent(closeButton)
										.addContainerGap()));

		// pack() sets the dialog to the layouts' preferred sizes, which the constructor relies on
		// when it centers the dialog.
		pack();
	}

	private void onCloseClicked(java.awt.event.ActionEvent evt) {
		// Close goes straight to dispose; no confirmation or state is saved.
		dispose();
	}

	private void onRemoveClicked(java.awt.event.ActionEvent evt) {
		removeSelected();
	}

	private void onRemoveAllClicked(java.awt.event.ActionEvent evt) {
		clearAllMedia();
	}
}
