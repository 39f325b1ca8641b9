/*
 * Connects a worklist panel to the study manager. It turns selections and double-clicks into load
 * jobs and offers a right-click menu that marks studies as read, unread, verified or unverified.
 * Loads go to the viewer screen that shows the panel, or to the focused screen when none matches.
 * Each menu action rebuilds a Study record from the selected Study2 and its parent Patient, then
 * sends it to the study manager. It updates the Study2 status only when the manager reports
 * success.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class WorklistMenuController implements StudyMenuListener {

	private ImageViewer viewer = null;
	private WorklistPanel panel = null;
	private boolean keepCurrent = false;
	private boolean openInBackground = false;

	public WorklistMenuController(ImageViewer viewer, WorklistPanel panel) {
		this.viewer = viewer;
		this.panel = panel;
		// Registering here makes the panel send its double-click and right-click events to this
		// controller for the rest of its life.
		this.panel.addListener(this);
	}

	public void setKeepCurrent(boolean keep) {
		this.keepCurrent = keep;
	}

	public void setOpenInBackground(boolean open) {
		this.openInBackground = open;
	}

	/**
	 * Prefers the screen whose graphics configuration matches the panel's, so a study opens on the
	 * monitor where it was picked.
	 */
	private ViewerFrame findView() {
		GraphicsConfiguration config = panel.getGraphicsConfiguration();
		ViewerFrame ret = viewer.findScreen(config);
		if (ret == null) {
			ret = viewer.getFocusedScreen();
		}
		return ret;
	}

	public void openWorklist(boolean background) {
		openStudies(background, keepCurrent);
	}

	/**
	 * The keepCurrent argument becomes the reuse-window flag, and the openInBackground field
	 * becomes the close-on-done flag. A single LoadOptions object, with one token, is shared by
	 * every selected study.
	 */
	public void openStudies(boolean background, boolean keepCurrent) {
		ArrayList studies = panel.getSelectedStudies(true);
		LoadOptions options = new LoadOptions();
		options.setOpenInBackground(background);
		options.setReuseWindow(keepCurrent);
		options.setCloseOnDone(openInBackground);
		for (int t = 0; t < studies.size(); t++) {
			Study2 study = (Study2) studies.get(t);
			loadStudy(study, options);
		}
	}

	public void loadStudy(Study2 study, LoadOptions options) {
		// Each call finds the target view again; the other fixed arguments are passed through
		// unchanged.
		viewer.getStudyManager().startLoadJob(study.getStudyKey(), study, options, 0, "*", "LoadStudyFromWorklist", null, findView(), panel);
	}

	@Override
	public void onDoubleClick(MouseEvent e, Study2 model, ArrayList<Study2> models) {
		// Always loads in the background, whatever the openInBackground field says; that field is
		// used only as the close-on-done flag.
		LoadOptions options = new LoadOptions();
		options.setOpenInBackground(true);
		options.setReuseWindow(keepCurrent);
		options.setCloseOnDone(openInBackground);
		for (int t = 0; t < models.size(); t++) {
			Study2 study = (Study2) models.get(t);
			loadStudy(study, options);
		}
	}

	@Override
	public void onRightClick(final MouseEvent e, final Study2 model, final ArrayList<Study2> studies) {
		// With no proxy user set, the right-click does nothing and no menu is built.
		if (Settings.getInstance().proxyUser == null || Settings.getInstance().proxyUser.isEmpty()) {
			return;
		}

		JPopupMenu menu = new JPopupMenu();

		// Tracks whether any group has been added: it places the separator only between two
		// enabled groups and decides whether the menu is shown at all.
		boolean show = false;

		if (ViewerSettings.getInstance().enableStudyOpsIndex) {
			show = true;
			JMenuItem unread = new JMenuItem(Messages.getPrimaryLogger().getMessage("findFrame.markSelAsUnread"));
			unread.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// getPoint returns a fresh Point, so converting it to screen coordinates does
					// not change the event. A 1x1 rectangle at the click then selects the screen
					// that contains it.
					Point point = e.getPoint();
					SwingUtilities.convertPointToScreen(point, e.getComponent());
					Rectangle screen = new Rectangle(point.x, point.y, 1, 1);
					ViewerFrame view = ImageViewer.getInstance().screenContaining(screen);
					if (view == null) {
						view = ImageViewer.getInstance().getFocusedScreen();
					}

					for (int t = 0; t < studies.size(); t++) {
						Study2 item = (Study2) studies.get(t);

						Patient patientModel = (Patient) item.getParent();

						// Built fresh for each selected item. The patient fields stay unset when
						// the item has no parent Patient.
						Study study = new Study(AppState.getInstance().getStore().getPrimaryQueue(), "Study");
						if (patientModel != null) {
							study.setPatientId(patientModel.getPatientId());
							study.setIssuerOfPatientId(patientModel.getIssuer());
							study.setPatientName(patientModel.getName());
							study.setPatientBirthDate(patientModel.getBirthDate());
							study.setPatientSex(patientModel.getSex());
						}

						study.setStudyUid(item.getStudyInstanceUid());
						study.setStudyDescription(item.getStudyDescription());
						study.setStudyDate(item.getStudyDate());
						study.setStudyTime(item.getStudyTime());
						study.setAccessionNumber(item.getAccessionNumber());
						study.setCallingAeTitle(item.getCallingAeTitle());
						study.setCalledAeTitle(item.getCalledAeTitle());

						// The panel's model is changed only when the manager reports success, so
						// failed items keep their old status.
						if (ImageViewer.getInstance().getStudyManager().markAsUnread(view, study, true, true)) {
							item.setStatusRead(false);
						}
					}
				}
			});
			menu.add(unread);

			JMenuItem read = new JMenuItem(Messages.getPrimaryLogger().getMessage("findFrame.markSelAsRead"));
			read.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					Point point = e.getPoint();
					SwingUtilities.convertPointToScreen(point, e.getComponent());
					Rectangle screen = new Rectangle(point.x, point.y, 1, 1);
					ViewerFrame view = ImageViewer.getInstance().screenContaining(screen);
					if (view == null) {
						view = ImageViewer.getInstance().getFocusedScreen();
					}

					for (int t = 0; t < studies.size(); t++) {
						Study2 item = (Study2) studies.get(t);

						Patient patientModel = (Patient) item.getParent();

						Study study = new Study(AppState.getInstance().getStore().getPrimaryQueue(), "Study");
						if (patientModel != null) {
							study.setPatientId(patientModel.getPatientId());
							study.setIssuerOfPatientId(patientModel.getIssuer());
							study.setPatientName(patientModel.getName());
							study.setPatientBirthDate(patientModel.getBirthDate());
							study.setPatientSex(patientModel.getSex());
						}

						study.setStudyUid(item.getStudyInstanceUid());
						study.setStudyDescription(item.getStudyDescription());
						study.setStudyDate(item.getStudyDate());
						study.setStudyTime(item.getStudyTime());
						study.setAccessionNumber(item.getAccessionNumber());
						study.setCallingAeTitle(item.getCallingAeTitle());
						study.setCalledAeTitle(item.getCalledAeTitle());

						// Same pattern as the unread action, but it calls markAsRead and sets the
						// read status to true on success.
						if (ImageViewer.getInstance().getStudyManager().markAsRead(view, study, true, true)) {
							item.setStatusRead(true);
						}
					}
				}
			});
			menu.add(read);
		}

		// Verification items form a second group; when the read/unread group is also enabled, a
		// separator goes between them.
		if (ViewerSettings.getInstance().enableMarkAsVerified) {
			if (show) {
				menu.addSeparator();
			}
			show = true;
			JMenuItem unverify = new JMenuItem(Messages.getPrimaryLogger().getMessage("findFrame.markSelAsUnverified"));
			unverify.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					Point point = e.getPoint();
					SwingUtilities.convertPointToScreen(point, e.getComponent());
					Rectangle screen = new Rectangle(point.x, point.y, 1, 1);
					ViewerFrame view = ImageViewer.getInstance().screenContaining(screen);
					if (view == null) {
						view = ImageViewer.getInstance().getFocusedScreen();
					}

					for (int t = 0; t < studies.size(); t++) {
						Study2 item = (Study2) studies.get(t);

						Patient patientModel = (Patient) item.getParent();

						Study study = new Study(AppState.getInstance().getStore().getPrimaryQueue(), "Study");
						if (patientModel != null) {
							study.setPatientId(patientModel.getPatientId());
							study.setIssuerOfPatientId(patientModel.getIssuer());
							study.setPatientName(patientModel.getName());
							study.setPatientBirthDate(patientModel.getBirthDate());
							study.setPatientSex(patientModel.getSex());
						}

						study.setStudyUid(item.getStudyInstanceUid());
						study.setStudyDescription(item.getStudyDescription());
						study.setStudyDate(item.getStudyDate());
						study.setStudyTime(item.getStudyTime());
						study.setAccessionNumber(item.getAccessionNumber());
						study.setCallingAeTitle(item.getCallingAeTitle());
						study.setCalledAeTitle(item.getCalledAeTitle());

						// Success clears the item's verified status; on failure the row is left
						// unchanged.
						if (ImageViewer.getInstance().getStudyManager().markAsUnverified(view, study, true, true)) {
							item.setStatusVerified(false);
						}
					}
				}
			});
			menu.add(unverify);

			JMenuItem verify = new JMenuItem(Messages.getPrimaryLogger().getMessage("findFrame.markSelAsVerified"));
			verify.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					Point point = e.getPoint();
					SwingUtilities.convertPointToScreen(point, e.getComponent());
					Rectangle screen = new Rectangle(point.x, point.y, 1, 1);
					ViewerFrame view = ImageViewer.getInstance().screenContaining(screen);
					if (view == null) {
						view = ImageViewer.getInstance().getFocusedScreen();
					}

					for (int t = 0; t < studies.size(); t++) {
						Study2 item = (Study2) studies.get(t);

						Patient patientModel = (Patient) item.getParent();

						Study study = new Study(AppState.getInstance().getStore().getPrimaryQueue(), "Study");
						if (patientModel != null) {
							study.setPatientId(patientModel.getPatientId());
							study.setIssuerOfPatientId(patientModel.getIssuer());
							study.setPatientName(patientModel.getName());
							study.setPatientBirthDate(patientModel.getBirthDate());
							study.setPatientSex(patientModel.getSex());
						}

						study.setStudyUid(item.getStudyInstanceUid());
						study.setStudyDescription(item.getStudyDescription());
						study.setStudyDate(item.getStudyDate());
						study.setStudyTime(item.getStudyTime());
						study.setAccessionNumber(item.getAccessionNumber());
						study.setCallingAeTitle(item.getCallingAeTitle());
						study.setCalledAeTitle(item.getCalledAeTitle());

						// Success sets the item's verified status.
						if (ImageViewer.getInstance().getStudyManager().markAsVerified(view, study, true, true)) {
							item.setStatusVerified(true);
						}
					}
				}
			});
			menu.add(verify);
		}

		if (show) {
			// The menu opens at the click position within the panel. It is shown only when at
			// least one group is enabled in ViewerSettings.
			menu.show(panel, e.getX(), e.getY());
		}
	}

}
