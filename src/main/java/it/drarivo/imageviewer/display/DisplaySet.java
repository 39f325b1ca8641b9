/*
 * Groups an anchor study with other studies of the same patient that a hanging protocol step
 * matches, and hangs the group onto the main screens. create checks the protocol against the
 * anchor, scans the primary queue for studies whose patient record equals the anchor's, inserts
 * them in sorted order after the anchor, and then applies the step's prior-count rule. findFor
 * tries every step of every matching protocol until create succeeds. refresh places each study
 * into screen panels as the step's hanging views direct, lays the panels out and closes leftover
 * panels of these studies. Around that work, updateLinks and clearLinks set and then clear each
 * main screen's selection.
 */
package it.drarivo.imageviewer.display;

import app.viewer.AppState;
import app.viewer.ClientSettings;
import app.viewer.DateValue;
import app.viewer.DicomObject;
import app.viewer.HangingProtocol;
import app.viewer.HangingView;
import app.viewer.ObjectUtil;
import app.viewer.Patient;
import app.viewer.Preset;
import app.viewer.ProtocolStep;
import app.viewer.Series;
import app.viewer.Study;
import app.viewer.TimeElement;
import app.viewer.ViewConfig;
import app.viewer.ViewerFrame;

import it.drarivo.imageviewer.ImageViewer;

import java.util.ArrayList;

public class DisplaySet {
	/**
	 * Protocol step whose hanging views position each image; index i of images is looked up as
	 * getHangViews(i), so this must be set before containsImage or refresh.
	 */
	private ProtocolStep stack;
	/**
	 * Index 0 holds the anchor, because create adds it before any other study; the remaining
	 * entries keep the order produced by insertSorted.
	 */
	private ArrayList<Study> images = new ArrayList();
	private Study anchorImage;
	
	public static DisplaySet create(ProtocolStep displayStack, Study anchorImage) {
		if (anchorImage == null) {
			return null;
		} else if (displayStack == null) {
			return null;
		}
		
		ClientSettings p = ClientSettings.getInstance();
		p.getHangingProtocols();
		HangingProtocol protocol = displayStack.getProtocol();
		DicomObject imageInfo = anchorImage.getFirstValidInfo();
		if (imageInfo == null) {
			return null;
		}
		Patient patientInfo = null;
		// The anchor must pass the study-level match, while every other queued study is tested
		// afterwards with matches on its first valid info.
		if (!protocol.matchesStudy(anchorImage)) {
			return null;
		}
		
		DisplaySet displayGroup = new DisplaySet();
		displayGroup.setStack(displayStack);
		displayGroup.setAnchor(anchorImage);
		displayGroup.images.add(anchorImage); // initialize with anchor image
		patientInfo = imageInfo.createPatientRecord(null);
		ArrayList<Study> lst = AppState.getInstance().getStore().getPrimaryQueue().getItems();
		for (int i = 0; i < lst.size(); i++) {
			DicomObject otherImgInfo = lst.get(i).getFirstValidInfo();
			if (otherImgInfo != null) {
				Patient otherPatinfo = otherImgInfo.createPatientRecord(null);
				// The identity check skips the anchor itself, and patients are compared with
				// equals on records freshly built from each study's info.
				if (lst.get(i) != anchorImage && otherPatinfo.equals(patientInfo) && protocol.matches(otherImgInfo)) {
					displayGroup.insertSorted(lst.get(i));
				}
			}
		}
	
		// Example: with match type 1 and a required prior count of 2, the set survives only if
		// exactly two studies were found besides the anchor, giving a size of 3.
		if (!displayGroup.isValidFor(displayStack)) {
			return null;
		} else {
			return displayGroup;
		}
	
	}

	/**
	 * Protocols are tried in the order findMatches returns them, and steps in index order; the
	 * first non-null create wins. Unlike create, this calls into anchorImage directly, so it must
	 * not be null. Returns null when the anchor has no valid info or no step accepts it.
	 */
	public static DisplaySet findFor(Study anchorImage) {
		DicomObject imageInfo = anchorImage.getFirstValidInfo();
		if (imageInfo != null) {
			ClientSettings p = ClientSettings.getInstance();
			ArrayList<HangingProtocol> lst = p.getHangingProtocols().findMatches(imageInfo);
			if (!lst.isEmpty()) {
				for (int o = 0; o < lst.size(); o++) {
					for (int i = 0; i < lst.get(o).stepCount(); i++) {
						DisplaySet dg = DisplaySet.create(lst.get(o).getStep(i), anchorImage);
						if (dg != null) {
							return dg;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * The loop keeps the last matching index, and the result is true only if the step defines at
	 * least one hanging view at that index.
	 */
	public boolean containsImage(Study image) {
		int cnt1 = -1;
		for (int i = 0; i < images.size(); i++) {
			if (ObjectUtil.equalsNullSafe(image, images.get(i))) {
				cnt1 = i;
			}
		}

		if (cnt1 >= 0) {
			ArrayList<HangingView> hvList = stack.getHangViews(cnt1);
			if (hvList != null && !hvList.isEmpty()) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * When all is true, selection links are set first and selected panels are restored at the end;
	 * links are cleared in either case.
	 */
	public void refresh(boolean all) {
		boolean fHanging = false;

		if (all) {
			updateLinks();
		}

		ArrayList<DisplayItem> allHangedDisplayPanels = new ArrayList();
		ArrayList<Study> toBeRestored = new ArrayList();

		HangingProtocol hp = stack.getProtocol();

		for (int i = 0; i < size2(); i++) {
			Study imageEntry = getImage(i);
			ArrayList<HangingView> hvList = stack.getHangViews(i);
			if (hvList != null && !hvList.isEmpty()) {
				ArrayList<DisplayItem> imageEntryHangedDisplayPanels = new ArrayList();
				for (int j = 0; j < hvList.size(); j++) {
					HangingView hv = hvList.get(j);

					ViewConfig hvDef = hp.findView(hv.getHangingViewName());
					// Each hanging view chooses a screen by device index, and views whose screen
					// is missing or is not a main screen are skipped.
					ViewerFrame destinationPanel = ImageViewer.getInstance().getScreenByNumber(hv.getDevIndex());
					if (destinationPanel != null && destinationPanel.isMainScreen()) {
						DisplayItem targetPanel = destinationPanel.getImagePanel().getStudyPanel(imageEntry, hv.getDockSide());
						// A panel already claimed earlier in this pass is not reused, so two views
						// of one study on the same dock side get separate panels.
						if (targetPanel != null && allHangedDisplayPanels.contains(targetPanel)) {
							targetPanel = null;
						}
						
						if (targetPanel == null) {
							targetPanel = new DisplayItem(ImageViewer.getInstance(), destinationPanel.getImagePanel());
							targetPanel.setStudy(imageEntry);
							targetPanel.initialize();
							// The last argument is true only for the anchor's panel.
							destinationPanel.getImagePanel().addStudyPanel(targetPanel, hv.getDockSide(), hv.getDockInitIndex(), (i == 0));
							// A new anchor panel is rendered right away only when its series
							// differs from the currently selected series panel.
							if (i == 0 && !ObjectUtil.equalsNullSafe(
									ImageViewer.getInstance().getDisplayManager()
											.getSelectedSeriesPanel(), targetPanel.getSeries()))
								targetPanel.renderScaledImage();
							// fHanging is never reset between images, so once it is set, every
							// later image that has hanging views is laid out too.
							fHanging = true;
						}

						ViewConfig prevSdef = null;
						if (targetPanel.getPreset() != null && targetPanel.getPreset().getType() == 1)
							prevSdef = targetPanel.getPreset().getData();
						// A type-1 preset carries a ViewConfig, and the preset is reapplied only
						// when the panel's index moved or that config differs from the view's.
						if (targetPanel.getIndex() != i || !ObjectUtil.equalsNullSafe(prevSdef, hvDef)) {
							targetPanel.setIndex(i);

							// update display
							targetPanel.setPreset(new Preset(hvDef, 1), false);
							
			
							fHanging = true;

						}

						targetPanel.setStack(stack);

						imageEntryHangedDisplayPanels.add(targetPanel);
						allHangedDisplayPanels.add(targetPanel);
						if (!toBeRestored.contains(imageEntry)) {
							toBeRestored.add(imageEntry);
						}
					}
				}
				if (fHanging) {
					layoutItems(imageEntry, imageEntryHangedDisplayPanels);
				}
			}
		}

		// Any panel on a main screen that shows one of these studies and was not hung in this pass
		// is closed, with event type 2.
		removeOther(2, allHangedDisplayPanels);

		if (fHanging && all) {
			restoreDisplays(toBeRestored);

		}
		clearLinks();
	}

	/**
	 * Grouping into a PanelGroup happens only when there are at least two panels and every one
	 * carries a type-1 preset whose data is auto-hanging. Otherwise, including the single-panel
	 * case, each panel reapplies its own preset with the refresh flag.
	 */
	private void layoutItems(Study image, ArrayList<DisplayItem> panelList) {
		
		boolean wholeSeriesMatch = false;
		if (panelList.size() > 1) {
			wholeSeriesMatch = true;
			for (int i = 0; i < panelList.size(); i++) {
				if (panelList.get(i).getPreset() != null && panelList.get(i).getPreset().getType() == 1 &&
						panelList.get(i).getPreset().getData() != null && panelList.get(i).getPreset().getData().isAutoHanging()) {
					wholeSeriesMatch = true;
				} else {
					wholeSeriesMatch = false;
					break; // at least one of the views is not matching the whole series
				}
			}
		}
		 
		if (wholeSeriesMatch) {
			PanelGroup pg = new PanelGroup(ImageViewer.getInstance());
			pg.setSeries(image);

			for (int i = 0; i < panelList.size(); i++) {
				pg.addPanel(panelList.get(i));
			}

			pg.scrollTo(0);
		} else {
			for (int i = 0; i < panelList.size(); i++) {
				panelList.get(i).setPreset(panelList.get(i).getPreset(), true); // refresh
			}
		}
	}

	public void updateLinks() {
		for (int i = 0; i < ImageViewer.getInstance().getScreens().size(); i++) {
			if (ImageViewer.getInstance().getScreenAt(i).isMainScreen()) {
				ImageViewer.getInstance().getScreenAt(i).getImagePanel().setSelection(ImageViewer.getInstance().getDisplayManager().getSelectedViewingSeries());
			}
		}
	}

	public void clearLinks() {
		for (int i = 0; i < ImageViewer.getInstance().getScreens().size(); i++) {
			if (ImageViewer.getInstance().getScreenAt(i).isMainScreen()) {
				ImageViewer.getInstance().getScreenAt(i).getImagePanel().setSelection((Series) null);
			}
		}
	}

	/**
	 * A null onlyThese restores the selection on every main screen; otherwise only screens whose
	 * selected series belongs to a listed study are restored.
	 */
	public void restoreDisplays(ArrayList<Study> onlyThese) {
		for (int i = 0; i < ImageViewer.getInstance().getScreens().size(); i++) {
			if (ImageViewer.getInstance().getScreenAt(i).isMainScreen()) {
				ScreenDisplayPanel dp = ImageViewer.getInstance().getScreenAt(i).getImagePanel();
				if (dp.getSelection() != null) {
					Study imgEntry = dp.getSelection().getStudy();
					if (onlyThese == null || (imgEntry != null && onlyThese.contains(imgEntry))) {
						ImageViewer.getInstance().getDisplayManager().selectPanelShowingSeries(dp.getSelection());
						dp.getStudyPanel(dp.getSelection().getStudy());

					}
				}
			}
		}
	}

	// match type 0: fewer priors, 1: exactly, 2: more than the step's count
	public boolean isValidFor(ProtocolStep step) {
		if (step.getCondNumPriorsMatchType() == 0) {
			// images.size() - 1 counts studies besides the anchor; any other match type accepts
			// every count.
			return images.size() - 1 < step.getCondNumPriors();
		} else if (step.getCondNumPriorsMatchType() == 1) {
			return images.size() - 1 == step.getCondNumPriors();
		} else if (step.getCondNumPriorsMatchType() == 2) {
			return images.size() - 1 > step.getCondNumPriors();
		} else {
			return true;
		}
	}

	public void setAnchor(Study image) {
		anchorImage = image;
	}

	/**
	 * Sorting keys: ascending getOrder; on a tie, the greater birth-date/study-time string goes
	 * first; then ascending number; then the greater series date-time string; then the greater
	 * study UID. An entry that places nowhere is appended. Example: with [anchor, order 1, order
	 * 3], a study of order 2 fails at i=1 (2<1) and is inserted at i=2.
	 */
	public void insertSorted(Study image) {
		boolean added = false;

		// Starting at 1 keeps the anchor at index 0 regardless of its sort keys.
		int i = (!images.isEmpty() && images.get(0) == anchorImage) ? 1 : 0;
		while (i < images.size() && !added) {
			int nd = image.getOrder();
			int cd = ((Study) images.get(i)).getOrder();
			if (nd < cd) {
				images.add(i, image);
				added = true;
			} else if (nd == cd) {
				String s1 = DateValue.formatDate(image.getPatientBirthDate(), 0) + "-"
						+ TimeElement.formatTime(image.getStudyTime());
				String s2 = DateValue.formatDate(((Study) images.get(i)).getPatientBirthDate(), 0) + "-"
						+ TimeElement.formatTime(((Study) images.get(i)).getStudyTime());
				// The strings are compared lexicographically, so the larger string is placed ahead
				// of the entry it is compared with.
				int cmp = s1.compareTo(s2);
				if (cmp > 0) {
					images.add(i, image);
					added = true;
				} else if (cmp == 0) {
					if (image.getNumber() < ((Study) images.get(i)).getNumber()) {
						images.add(i, image);
						added = true;
					} else if (image.getNumber() == ((Study) images.get(i)).getNumber()) {
						DicomObject imageInfo1 = image.getFirstValidInfo();
						DicomObject imageInfo2 = ((Study) images.get(i)).getFirstValidInfo();
						if (imageInfo1 != null && imageInfo2 != null) {
							String t1 = DateValue.formatDate(imageInfo1.getSeriesDateSimple(), 0) + "-" + TimeElement
									.formatTime(imageInfo1.getSeriesTimeSimple2());
							String t2 = DateValue.formatDate(imageInfo2.getSeriesDateSimple(), 0) + "-" + TimeElement
									.formatTime(imageInfo2.getSeriesTimeSimple2());
							if (t1.compareTo(t2) > 0) {
								images.add(i, image);
								added = true;
							}
						}
						// The study UID decides the tie when series date-time did not place the
						// study, including when either info is null.
						if (!added && image.getStudyUid().compareTo(((Study) images.get(i)).getStudyUid()) > 0) {
							images.add(i, image);
							added = true;
						}
					}
				}
			}
			i++;
		}

		if (!added) {
			images.add(image);
		}
	}

	public int size2() {
		return images.size();
	}

	public Study getImage(int i) {
		// An index past the end gives null; a negative index throws from ArrayList.
		if (i < images.size()) {
			return (Study) images.get(i);
		}
		return null;
	}

	public ProtocolStep getStack() {
		return stack;
	}

	public void setStack(ProtocolStep stack) {
		this.stack = stack;
	}

	/**
	 * Panels are first collected and then closed, so closing never shifts the panel indices the
	 * scan is using. A null exceptions list closes every panel showing one of these studies.
	 * Returns whether anything was closed.
	 */
	public boolean removeOther(int eventType, ArrayList<DisplayItem> exceptions) {
		boolean fRemoved = false;
		for (int i = 0; i < ImageViewer.getInstance().getScreens().size(); i++) {
			if (ImageViewer.getInstance().getScreenAt(i).isMainScreen()) {
				ArrayList<DisplayItem> panes = new ArrayList();

				ScreenDisplayPanel dp = ImageViewer.getInstance().getScreenAt(i).getImagePanel();
				int m = dp.getPanelCount();
				for (int k = 0; k < m; k++) {
					ViewerPanel pn = dp.getPanel(k);
					if ((pn instanceof DisplayItem)) {
						DisplayItem spn = (DisplayItem) pn;
						if (images.contains(spn.getSeries()) && (exceptions == null || !exceptions.contains(spn))) {
							panes.add(spn);
						}
					}
				}

				for (int k = 0; k < panes.size(); k++) {
					dp.closeStudyPanel((DisplayItem) panes.get(k), eventType);
					fRemoved = true;
				}
			}
		}

		return fRemoved;
	}
}
