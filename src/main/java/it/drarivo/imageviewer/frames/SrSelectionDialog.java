package it.drarivo.imageviewer.frames;

import app.viewer.DateValue;
import app.viewer.ImagingReport;
import app.viewer.ImplementationIdentity;
import app.viewer.Messages;
import app.viewer.PersonNameValue;
import app.viewer.ReportTableModel;
import app.viewer.SwingUtils;
import app.viewer.ViewerFrame;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A dialog used to select a Structured Report document from a list. Depending on the mode, the
 * selected SR is either added as a new bookmark or opened.
 */
public class SrSelectionDialog extends javax.swing.JDialog implements ActionListener,
		ComponentListener, MouseListener {

	private ImageViewer viewer = null;
	private ViewerFrame owner = null;
	private ReportTableModel srList = null;
	private int mode = 0; // 0 = add to bookmarks, 1 = open bookmark

	private javax.swing.JLabel availableSrLabel;
	private javax.swing.JTable srTable;
	private javax.swing.JScrollPane scrollPane;
	private javax.swing.JButton cancelButton;
	private javax.swing.JButton okButton;
	private javax.swing.JLabel patientLabel;
	private javax.swing.JLabel patientInfo;
	private javax.swing.JLabel studyLabel;
	private javax.swing.JLabel studyInfo;

	/**
	 * Create a new dialog with the given viewer and the given owner panel.
	 * 
	 * @param viewer
	 *            the active viewer.
	 * @param owner
	 *            the panel that will interact with the dialog.
	 * @param modal
	 *            if the dialog is modal.
	 * @param srList
	 *            the list of SRs to show.
	 */
	public SrSelectionDialog(ImageViewer viewer, ViewerFrame owner, boolean modal,
			ReportTableModel srList) {
		// The dialog is parented to the owner's window and created on the owner's graphics
		// configuration, so it opens on the same screen as the panel.
		super(owner.getWindow(), "", modal, owner.getGraphicsConfiguration());
		this.viewer = viewer;
		this.owner = owner;
		this.srList = srList;
		// This must run before updateInfoLabels and configureColumns, which read the labels and
		// table it creates. srList must already be set because the table model is taken from it.
		initComponents();
		this.updateInfoLabels();
		this.configureColumns();
		this.getRootPane().setDefaultButton(this.okButton);
		SwingUtils.centerDialog(this);
	} // constructor

	private void updateInfoLabels() {
		if (this.srList.getDocumentCount() > 0) {
			// We look for the first SR that is contained in
			// the managed list, and we use its data to populate
			// the info labels.
			ImagingReport fh = this.srList.getDocument(0);
			String t1 = "";
			String t2 = "";
			// Process patient info.
			if (fh.getModality() != null && fh.getModality().length() > 0) {
				// When a modality is present it is nested inside the ID bracket, giving "name [ID
				// = x [m]], y, date".
				t1 = PersonNameValue.formatPersonName(fh.getStudyDate()) + " [ID = "
						+ fh.getStudyTime() + " [" + fh.getModality() + "]], "
						+ fh.getManufacturer() + ", "
						+ DateValue.formatDefault(fh.getInstitution());
			} else {
				t1 = PersonNameValue.formatPersonName(fh.getStudyDate()) + " [ID = "
						+ fh.getStudyTime() + "], " + fh.getManufacturer() + ", "
						+ DateValue.formatDefault(fh.getInstitution());
			}
			// Process study info.
			t2 = fh.getInstanceNumber() + ", " + DateValue.formatDefault(fh.getSeriesUid());
			this.patientInfo.setText(t1);
			this.studyInfo.setText(t2);
		}
	}

	/**
	 * Widths are applied only when the column model exists and reports at least five columns;
	 * otherwise the table keeps its default widths.
	 */
	private void configureColumns() {
		if (this.srTable != null && this.srTable.getColumnModel() != null
				&& this.srTable.getColumnModel().getColumnCount() >= 5) {
			this.srTable.getColumnModel().getColumn(0).setPreferredWidth(110);
			this.srTable.getColumnModel().getColumn(1).setPreferredWidth(180);
			this.srTable.getColumnModel().getColumn(2).setPreferredWidth(135);
			this.srTable.getColumnModel().getColumn(3).setPreferredWidth(90);
			this.srTable.getColumnModel().getColumn(4).setPreferredWidth(90);
		}
	}

	/**
	 * Mode 0 adds the selection as a bookmark and mode 1 opens it. With any other value OK does
	 * nothing and the dialog stays open.
	 */
	public void setMode(int i) {
		this.mode = i;
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
		scrollPane = new javax.swing.JScrollPane();
		srTable = new javax.swing.JTable();
		availableSrLabel = new javax.swing.JLabel();
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();
		patientLabel = new javax.swing.JLabel();
		studyLabel = new javax.swing.JLabel();
		studyInfo = new javax.swing.JLabel();
		patientInfo = new javax.swing.JLabel();

		// Closing the window disposes it, the same outcome as Cancel.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(Messages.getPrimaryLogger().getString("chooseSRFrame.frameTitle"));
		setResizable(false);
		// The dialog listens to itself so it is recentred every time it is shown.
		addComponentListener(this);

		// The table shows srList directly, so a selected row index is also the document index used
		// by acceptSelection.
		srTable.setModel(this.srList);
		// Single selection means getSelectedRow identifies exactly one document.
		srTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		srTable.addMouseListener(this);
		scrollPane.setViewportView(srTable);
		SwingUtils.styleTable(srTable);

		availableSrLabel.setFont(availableSrLabel.getFont().deriveFont(
				availableSrLabel.getFont().getStyle() | java.awt.Font.BOLD));
		availableSrLabel.setText(Messages.getPrimaryLogger().getString("chooseSRFrame.availableSRLabel"));

		okButton.setText(Messages.getPrimaryLogger().getString("chooseSRFrame.okCaption"));
		okButton.addActionListener(this);

		cancelButton.setText(Messages.getPrimaryLogger().getString("chooseSRFrame.cancelCaption"));
		cancelButton.addActionListener(this);

		patientLabel.setFont(patientLabel.getFont().deriveFont(
				patientLabel.getFont().getStyle() | java.awt.Font.BOLD));
		patientLabel.setText(Messages.getPrimaryLogger().getString("sr.patientLabel"));

		studyLabel.setFont(studyLabel.getFont().deriveFont(
				studyLabel.getFont().getStyle() | java.awt.Font.BOLD));
		studyLabel.setText(Messages.getPrimaryLogger().getString("sr.studyLabel"));

		studyInfo.setText("<none>");

		patientInfo.setText("<none>");

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(scrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 636,
										Short.MAX_VALUE).addGroup(
										layout.createSequentialGroup().addComponent(patientLabel)
												.addPreferredGap(
														javax.swing.LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(patientInfo)).addGroup(
										layout.createSequentialGroup().addComponent(studyLabel)
												.addPreferredGap(
														javax.swing.LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(studyInfo)).addComponent(
										availableSrLabel).addGroup(
										layout.createSequentialGroup().addComponent(okButton)
												.addPreferredGap(
														javax.swing.LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(cancelButton))).addContainerGap()));
		// OK and Cancel are forced to share one width here and one height below.
		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {
				cancelButton, okButton });

		layout.setVerticalGroup(layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(patientInfo).addComponent(patientLabel)).addPreferredGap(
						javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(
						layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(studyInfo).addComponent(studyLabel)).addGap(18, 18,
						18).addComponent(availableSrLabel).addPreferredGap(
						javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(
						scrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 243,
						javax.swing.GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addGroup(
						layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(okButton).addComponent(cancelButton)).addContainerGap(
						javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		layout.linkSize(javax.swing.SwingConstants.VERTICAL,
				new java.awt.Component[] { cancelButton, okButton });

		// pack fixes the dialog size, which the constructor needs before centering it.
		pack();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == this.okButton) {
			this.acceptSelection(e);
		} else if (e.getSource() == this.cancelButton) {
			this.closeDialog(e);
		}
	}

	public void componentHidden(java.awt.event.ComponentEvent e) {
		// Does nothing.
	}

	public void componentMoved(java.awt.event.ComponentEvent e) {
		// Does nothing.
	}

	public void componentResized(java.awt.event.ComponentEvent e) {
		// Does nothing.
	}

	public void componentShown(java.awt.event.ComponentEvent e) {
		// Forward processing.
		if (e.getSource() == this) {
			this.handleShown(e);
		}
	}

	/**
	 * Every click on the table arrives here; handleDoubleClick filters out all but double clicks.
	 */
	public void mouseClicked(MouseEvent e) {
		// Forward processing.
		if (e.getSource() == this.srTable) {
			this.handleDoubleClick(e);
		}
	}

	public void mouseEntered(MouseEvent e) {
		// Does nothing.
	}

	public void mouseExited(MouseEvent e) {
		// Does nothing.
	}

	public void mousePressed(MouseEvent e) {
		// Does nothing.
	}

	public void mouseReleased(MouseEvent e) {
		// Does nothing.
	}

	private void closeDialog(ActionEvent e) {
		this.dispose();
	}

	/**
	 * The event may be null when called from a double click; it is not read. With no row selected
	 * nothing happens and the dialog stays open.
	 */
	private void acceptSelection(ActionEvent e) {
		final int row = this.srTable.getSelectedRow();

		if (row != -1) {
			// Get selected SR.
			ImagingReport fh = this.srList.getDocument(row);
			if (this.mode == 0) {
				// Only SRs whose content id starts with this implementation's class UID
				// can get a new bookmark.
				if (fh.getContentId().startsWith(
						ImplementationIdentity.getInstance().getImplementationClassUid())) {
					// Compute next nesting level.
					int i = 1;
					// The new level is one above the highest nesting level among documents with
					// the same time zone, starting from 1. For example, levels 1 and 3 give i = 3
					// and a new bookmark at level 4; with no level above 1 the bookmark gets level
					// 2.
					for (int k = 0; k < this.srList.getDocumentCount(); k++) {
						final ImagingReport fh1 = this.srList.getDocument(k);
						if (fh1.getTimeZone().equals(fh.getTimeZone())) {
							if (fh1.getNestingLevel() > i)
								i = fh1.getNestingLevel();
						}
					}
					// Create the bookmark node.
					this.dispose();
					// The dialog is disposed before the bookmark manager runs, so it is already
					// closed when the bookmark is added.
					this.viewer.getBookmarkManager().openSrEditor(this.owner, null, fh, i + 1);
				} else {
					// The warning is deferred to a later event, and the dialog stays open so
					// another document can be chosen.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							SwingUtils.showInfoDialog(owner, Messages.getPrimaryLogger().getString("warn.dlg.srNotCreatedByREWarn.msg"),
									Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
						}
					});
				}
			} else if (this.mode == 1) {
				// Open bookmark.
				this.dispose();
				// The dialog is disposed before the bookmark is displayed.
				this.viewer.getBookmarkManager().openReportFrame(this.owner, null, fh);
			}
		}
	}

	private void handleDoubleClick(MouseEvent e) {
		// Only a count of exactly 2 accepts, so a third rapid click does not repeat the action.
		if (e.getClickCount() == 2) {
			// Process the user selection as if he/she pressed
			// the OK button.
			this.acceptSelection(null);
		}
	}

	private void handleShown(ComponentEvent e) {
		// The dialog is recentred on each show, not only at construction.
		SwingUtils.centerDialog(this);
	}

} // class SrSelectionDialog
