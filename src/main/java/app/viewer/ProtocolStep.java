package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A step of a hanging protocol: for each of five studies, the devices it hangs on and the hanging
 * views shown there, plus actions run with the step.
 */
public class ProtocolStep {
	private HangingProtocol protocol = null; // parent HP
	
	private String stepName = "Step 1"; // name used to identify step
	private int condNumPriorsMatchType = -1; // how the number of priors is matched
	private int condNumPriors = 0; // number of priors used by the match type
	
	/**
	 * Study 0 starts on device 0; the other four studies hang nowhere until given indexes, so
	 * getHangViews returns null for them.
	 */
	private int[][] devIndexes = new int[][] { {0}, {}, {}, {}, {} }; // devices to hang on for each study
	/**
	 * Index matches devIndexes: hangViews[i] holds the views of study i. Both arrays are five long
	 * and every list is created in the constructors.
	 */
	private ArrayList<HangingView>[] hangViews = new ArrayList[5]; // hanging views that present each study's for this step
	private ArrayList<ActionConfig> associatedActions = new ArrayList<ActionConfig>(); // actions associated with this step
	
	/**
	 * Held weakly so a listener that is otherwise unreferenced can be collected without removing
	 * itself; cleared entries are pruned in getLiveListeners.
	 */
	private final ArrayList<WeakReference<StepListener>> listeners = new ArrayList<WeakReference<StepListener>>();
	
	public ProtocolStep() {
		for (int i=0; i<hangViews.length; i++)
			hangViews[i] = new ArrayList<HangingView>();
	}

	public ProtocolStep(String stepName) {
		this.stepName = stepName;

		for (int i=0; i<hangViews.length; i++)
			hangViews[i] = new ArrayList<HangingView>();
	}

	public ProtocolStep copy() {
		ProtocolStep step = new ProtocolStep();
		step.copyFrom(this);
		return step;
	}

	/**
	 * Setters run in order, so listeners may be notified once for each changed scalar. Views and
	 * actions are deep-copied through copy().
	 */
	public void copyFrom(ProtocolStep obj) {
		// note; never copies the parent protocol
		
		setStepName(obj.stepName);
		setCondNumPriorsMatchType(obj.condNumPriorsMatchType);
		setCondNumPriors(obj.condNumPriors);
		
		for (int i=0; i<obj.devIndexes.length; i++) {
			if (obj.devIndexes[i] != null) {
				// The target array is reused when the lengths match and replaced otherwise, so a
				// caller holding the old array from getDevIndexes sees the change only in the
				// first case.
				if (devIndexes[i] == null || devIndexes[i].length != obj.devIndexes[i].length)
					devIndexes[i] = new int[obj.devIndexes[i].length];
				for (int ii=0; ii<devIndexes[i].length; ii++) 
					if (devIndexes[i][ii] != obj.devIndexes[i][ii]) devIndexes[i][ii] = obj.devIndexes[i][ii];
			}
			else
				devIndexes[i] = null;
			
			// Views are cleared and re-added for every study, including one whose indexes were
			// just set to null, and addHangView may then give it indexes again.
			clearHangViews(i);
			for (int j=0; j<obj.hangViews[i].size(); j++)
				addHangView(i, obj.hangViews[i].get(j).copy());
		}

		// clearAssociatedActions and each addAssociatedAction fire a protocol event, so copying n
		// actions can fire up to n + 1 events.
		clearAssociatedActions();
		for (int i=0; i<obj.associatedActions.size(); i++)
			addAssociatedAction(obj.associatedActions.get(i).copy());
	}

	/**
	 * Listeners are called outside the lock on a snapshot, so a callback may add listeners without
	 * deadlock or concurrent modification.
	 */
	public void notifyListeners() {
		ArrayList<StepListener> liveClones = getLiveListeners();
		for (int i=0; liveClones != null && i<liveClones.size(); i++)
			liveClones.get(i).onStepChanged(this);
	}

	public void addListener(StepListener listener) {
		synchronized (listeners) {
			listeners.add(new WeakReference<StepListener>(listener));
		}
	}

	/**
	 * Returns the listeners that are still alive, dropping cleared references; null if there are none
	 */
	protected ArrayList<StepListener> getLiveListeners() {
		StepListener listener = null;
		ArrayList<StepListener> listeners2 = null;
		
		synchronized (listeners) {
			if (listeners.isEmpty()) return null; // no listeners
			Iterator<WeakReference<StepListener>> listenerIter = listeners.iterator();
			
			while (listenerIter.hasNext()) {
				listener = listenerIter.next().get();
				if (listener != null) {
					if (listeners2 == null) listeners2 = new ArrayList<StepListener>();
					listeners2.add(listener);
				}
				else
					listenerIter.remove();
			}
		}
		return listeners2;
	}

	public int getCondNumPriorsMatchType() {
		return condNumPriorsMatchType;
	}

	public int getCondNumPriors() {
		return condNumPriors;
	}
	
	public int[] getDevIndexes(int whichStudy) {
		return devIndexes[whichStudy];
	}
	
	/**
	 * Returns hanging views belonging to study with index, or null if the study hangs on no device
	 */
	public ArrayList<HangingView> getHangViews(int whichStudy) {
		// A study with null or empty indexes reports no views even if its list is not empty.
		if (devIndexes == null || devIndexes.length <= whichStudy ||
			devIndexes[whichStudy] == null || devIndexes[whichStudy].length == 0) return null;

		return hangViews[whichStudy];
	}

	/**
	 * Searches through screens for matching screen index for study index
	 */
	public HangingView findHangView(int whichStudy, int screenIndex) {
		// Returns null unless screenIndex is among the study's device indexes; only the first view
		// on that device is returned.
		if (!hasDevIndex(whichStudy, screenIndex)) return null;
		
		for (int i=0; i<hangViews[whichStudy].size(); i++)
			if (hangViews[whichStudy].get(i).getDevIndex() == screenIndex) return hangViews[whichStudy].get(i);
		
		return null;
	}
	
	public String getStepName() {
		return stepName;
	}

	@Override
	public String toString() {
		String result = "";
		if (protocol != null) result = protocol.getProtName() + " -> ";
		
		return result + getStepName();
	}
	
	public HangingProtocol getProtocol() {
		return protocol;
	}
	
	/**
	 * Changes the condition to be used with this step
	 * 
	 * Notifies listeners if the value changed
	 */
	public void setCondNumPriorsMatchType(int condNumPriorsMatchType) {
		if (this.condNumPriorsMatchType != condNumPriorsMatchType) {
			this.condNumPriorsMatchType = condNumPriorsMatchType;
			notifyListeners();
		}
	}

	/**
	 * Changes number of priors that step will work with
	 * 
	 * Notifies listeners if the value changed
	 */
	public void setCondNumPriors(int condNumPriors) {
		if (this.condNumPriors != condNumPriors) {
			this.condNumPriors = condNumPriors;
			notifyListeners();
		}
	}
	
	/**
	 * Sets the devIndices to hang on during this step for one of the studies
	 */
	public void setDevIndexes(int whichStudy, int[] val) {
		// The array is stored, not copied. Null or empty indexes also drop that study's views so
		// both arrays stay consistent.
		devIndexes[whichStudy] = val;
		if (val == null || val.length == 0) clearHangViews(whichStudy);
	}
	
	/**
	 * Checks if devIndex is used in this step for the given study
	 */
	public boolean hasDevIndex(int whichStudy, int compareDevIndex) {
		// Only an upper bound is checked; a negative study index throws, and so does a study whose
		// indexes are null.
		if (whichStudy >= devIndexes.length) return false;
		
		for (int i=0; i<devIndexes[whichStudy].length; i++)
			if (devIndexes[whichStudy][i] == compareDevIndex) return true;
		
		return false;
	}
	
	/**
	 * Will add a device index to the screen list
	 */
	public void addDevIndex(int whichStudy, int val) {
		if (whichStudy >= devIndexes.length) return;
		
		int[] oldDevIndexes = devIndexes[whichStudy];
		devIndexes[whichStudy] = new int[oldDevIndexes.length + 1];

		for (int i=0; i<oldDevIndexes.length; i++) devIndexes[whichStudy][i] = oldDevIndexes[i];
		devIndexes[whichStudy][oldDevIndexes.length] = val;
	}

	/**
	 * Adds hanging view to this step, making sure that the device is hanging in the step, too
	 */
	public void addHangView(int whichStudy, HangingView hangView) {
		hangView.setProtocol(protocol);
		hangViews[whichStudy].add(hangView);
		
		// make sure that this hangView is matched in devIndexes as well
		if (!hasDevIndex(whichStudy, hangView.getDevIndex())) addDevIndex(whichStudy, hangView.getDevIndex());
	}

	public void clearHangViews(int whichStudy) {
		hangViews[whichStudy].clear();
	}

	public void setProtocol(HangingProtocol protocol) {
		this.protocol = protocol;
	}
	
	public void setStepName(String stepName) {
		if (!ObjectUtil.equalsNullSafe(this.stepName, stepName)) {
			this.stepName = stepName;
			notifyListeners();
		}
	}
	
	/**
	 * Rename an instance of a hanging view (all instances with oldName match newName afterwards)
	 */
	public void renameHangView(String oldName, String newName) {
		for (int i=0; i<hangViews.length; i++)
			for (int ii=0; hangViews[i] != null && ii<hangViews[i].size(); ii++)
				if (hangViews[i].get(ii).getHangingViewName().equals(oldName)) hangViews[i].get(ii).setHangingViewName(newName);
	}

	/**
	 * Fires only if there was something to clear, so copyFrom on an empty step is quiet.
	 */
	public void clearAssociatedActions() {
		if (!associatedActions.isEmpty()) { associatedActions.clear(); if (protocol != null) protocol.fireStepAdded(this); }
	}
	
	public int getAssociatedActionCount() {
		return associatedActions.size();
	}
	
	/**
	 * Despite the parameter name this is a list position; a negative value throws.
	 */
	public ActionConfig getAssociatedAction(int screenIndex) {
		if (screenIndex < associatedActions.size())
			return associatedActions.get(screenIndex);
		else
			return null;
	}
	
	public void addAssociatedAction(ActionConfig action) {
		associatedActions.add(action);
		if (protocol != null) protocol.fireStepAdded(this);
	}
	
	public void removeAssociatedAction(int index) {
		if (index < associatedActions.size()) { associatedActions.remove(index); if (protocol != null) protocol.fireStepAdded(this); }
	}

	/**
	 * Unlike removeAssociatedAction, an out-of-range index is not checked and throws.
	 */
	public void setAssociatedAction(ActionConfig action, int index) {
		associatedActions.set(index, action);
		if (protocol != null) protocol.fireStepAdded(this);
	}
	
	/**
	 * Refreshes all associated actions
	 */
	public void refreshAssociatedActions() {
		for (ActionConfig next : associatedActions)
			next.execute();
	}
	
	/**
	 * Returns a table model that displays this step's associated actions
	 */
	public AbstractTableModel getAssociatedActionsTableModel() {
		return new AbstractTableModel() {
			@Override
			public int getRowCount() {
				return associatedActions.size();
			}

			@Override
			public int getColumnCount() {
				// Columns: 0 level text, 1 icon, 2 description; column 1 is declared Icon so
				// tables render it as an image.
				return 3;
			}
			
			@Override
			public String getColumnName(int columnIndex) {
				switch(columnIndex) {
					case 0: return Messages.getPrimaryLogger().getString("associatedAction.levelHeading");
					case 1: return Messages.getPrimaryLogger().getString("associatedAction.iconHeading");
					case 2: return Messages.getPrimaryLogger().getString("associatedAction.descrHeading");
					default: return "";
				}
			}
			
			@Override
			public Class<?> getColumnClass(int columnIndex) {
				// Must match column 1 of getValueAt, which returns an icon.
				return (columnIndex == 1) ? Icon.class : String.class;
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				ActionConfig action = null;
				// The row count can shrink between calls, so a stale row yields null rather than
				// an exception.
				if (rowIndex < associatedActions.size()) action = associatedActions.get(rowIndex);

				if (action != null) {
					switch(columnIndex) {
						case 0:
							// level 0: viewer, level 1: screen
							if (action.getActionLevel() == 0)
								return Messages.getPrimaryLogger().getString("associatedAction.levelViewer");
							else if (action.getActionLevel() == 1)
								return Messages.getPrimaryLogger().getString("associatedAction.levelScreen");
							// other levels fall through to the icon
						case 1: return BaseAction.getSmallIcon(action.getActionId());
						// The first non-empty message wins, e.g. no key-binding text but a short
						// description returns the short description.
						case 2:
							// prefer key binding description, then short description, then name
							String s = Messages.getPrimaryLogger().getString("action." + action.getActionId() + ".keyBindDescr");
							if (s != null && !s.isEmpty()) return s;
							
							s = Messages.getPrimaryLogger().getString("action." + action.getActionId() + ".shortDescr");
							if (s != null && !s.isEmpty()) return s;

							s = Messages.getPrimaryLogger().getString("action." + action.getActionId() + ".name");
							if (s != null && !s.isEmpty()) return s;

							// fall back to the action id
							return action.getActionId();
					}
				}
				
				return null;
			}
		};
	}

	/**
	 * Writes this step to xml
	 */
	public void writeTo(Document doc, Element elem) {
		XmlUtils.appendTextElement(doc, elem, "StepName", stepName);
		XmlUtils.appendTextElement(doc, elem, "CondNumPriorsMatchType", Integer.toString(condNumPriorsMatchType));
		XmlUtils.appendTextElement(doc, elem, "CondNumPriors", Integer.toString(condNumPriors));
		
		Element e1, e2, e3;
		
		e1 = XmlUtils.appendTextElement(doc, elem, "RulesForStudies", "");
		for (int i=0; i<devIndexes.length; i++) {
			e2 = XmlUtils.appendTextElement(doc, e1, "RuleForStudy", "");
			e2.setAttribute("WhichStudy", Integer.toString(i));
			
			XmlUtils.appendIntArrayElement(doc, e2, "HangOnScreensDevIndexes", devIndexes[i]).setAttribute("SortedByX", "true");
			
			e2 = XmlUtils.appendTextElement(doc, e2, "HangViewsOnScreen", (String)null);
			for (int ii=0; ii<hangViews[i].size(); ii++) {
				HangingView hangView = hangViews[i].get(ii);
				e3 = XmlUtils.appendTextElement(doc, e2, "HangViewOnScreen", (String)null);
				hangView.writeTo(doc, e3);
			}
		}

		e1 = XmlUtils.appendTextElement(doc, elem, "AssociatedActions", "");
		for (int i=0; i<associatedActions.size(); i++) {
			e2 = XmlUtils.appendTextElement(doc, e1, "AssociatedAction", "");
			associatedActions.get(i).writeXml(doc, e2);
		}
	}
	
	/**
	 * Copies the step parameters from elem to this
	 */
	public void readFrom(Node elem) {
		Node node, subNode;
		
		stepName = XmlUtils.getChildText(elem, "StepName", "");
		// Missing elements give an empty name, match type -1, and an unchanged prior count.
		condNumPriorsMatchType = XmlUtils.getChildInt(elem, "CondNumPriorsMatchType", -1);
		condNumPriors = XmlUtils.getChildInt(elem, "CondNumPriors", condNumPriors);
		
		node = XmlUtils.findChild(elem, "RulesForStudies");
		if (node != null) {
			NodeList nodes = node.getChildNodes();
			
			for (int i=0; i < nodes.getLength(); i++) {
				node = nodes.item(i);
				if (node.getNodeName().equals("RuleForStudy")) {
					int whichStudy = XmlUtils.getAttributeInt(node, "WhichStudy", -1);
					// Only a lower bound is checked; a WhichStudy of 5 or more throws.
					if (whichStudy >= 0) {
						int[] intArr = XmlUtils.getChildIntArray(node, "HangOnScreensDevIndexes", (int[])null);
						subNode = XmlUtils.findChild(node, "HangOnScreensDevIndexes");
						// Files without SortedByX=true hold indexes in the older order and are
						// mapped through getValidScreenIndex; if the index element is present but
						// not readable as ints, intArr is null and this loop throws.
						if (subNode != null && !XmlUtils.getAttributeBoolean(subNode, "SortedByX", false)) {
							// indices not yet sorted by x: convert them
							for (int ii=0; ii<intArr.length; ii++)
								intArr[ii] = SwingUtils.getValidScreenIndex(intArr[ii]);
						}
						if (intArr != null) setDevIndexes(whichStudy, intArr);
						// Views are rebuilt from the file. addHangView can append device indexes
						// for views whose device was not listed.
						clearHangViews(whichStudy);

						subNode = XmlUtils.findChild(node, "HangViewsOnScreen");
						if (subNode != null) {
							NodeList hangViewNodes = subNode.getChildNodes();
							for (int ii=0; ii<hangViewNodes.getLength(); ii++) {
								subNode = hangViewNodes.item(ii);
								if (subNode.getNodeName().equals("HangViewOnScreen")) {
									HangingView hangView = new HangingView(protocol);
									hangView.readFrom(subNode);
									addHangView(whichStudy, hangView);
								}
							}
						}
					}
				}
			}
		}
		
		ActionConfig action;
		associatedActions.clear();
		node = XmlUtils.findChild(elem, "AssociatedActions");
		if (node != null) {
			NodeList nodes = node.getChildNodes();
			
			for (int i=0; i < nodes.getLength(); i++) {
				node = nodes.item(i);
				if (node.getNodeName().equals("AssociatedAction")) {
					action = new ActionConfig();
					action.readXml(node);
					// only viewer level actions are kept
					if (action.getActionLevel() == 0) associatedActions.add(action);
				}
			}
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
