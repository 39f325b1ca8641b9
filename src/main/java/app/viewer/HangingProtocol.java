/*
 * Holds a hanging protocol: criteria that decide whether a DICOM object or a whole study
 * qualifies, plus the views and ordered steps that lay it out on screens. Setters change a field
 * only when the value differs and then notify listeners. View and step edits fire their own
 * events, and every notification goes to listeners held by weak reference. matches and
 * matchesStudy test study description, modality, manufacturer and body part in that order, each
 * with its own match type, and reject on the first failing criterion. writeXml and readXml persist
 * all of this as child elements, and static factories build ready-made protocols for common
 * modalities.
 */
package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HangingProtocol implements Cloneable {

	/**
	 * Name returned by toString; readXml sets it to an empty string when the ProtName element is
	 * absent.
	 */
	private String protName = "Unknown Hanging Protocol";
	
	/**
	 * Each pattern string is read according to the match type beside it; with HANG_MATCH_ANY,
	 * matches and matchesStudy ignore the string entirely.
	 */
	private String studyDescr = ""; 
	private int studyDescrMatchType = HANG_MATCH_ANY;
	private String modality = "";
	private int modalityMatchType = HANG_MATCH_ANY;
	private String manufacturer = "";
	private int manufacturerMatchType = HANG_MATCH_ANY;
	private String bodyPartEx = "";
	private int bodyPartExMatchType = HANG_MATCH_ANY;
	
	/**
	 * Flags saved and restored with the protocol; within this class they are touched only by the
	 * getters, setters, copyFrom and the XML methods.
	 */
	private boolean loadFirstPrior = false;
	private boolean loadSecondPrior = false;
	private boolean loadThirdPrior = false;  
	private boolean loadFourthPrior = false; 

	/**
	 * findView looks views up by name and returns the first with a given name, so a later view
	 * with a duplicate name is never found that way.
	 */
	private ArrayList<ViewConfig> views = new ArrayList<ViewConfig>();
	/**
	 * Ordered steps; both constructors and readXml leave at least one step in place.
	 */
	private ArrayList<ProtocolStep> steps = new ArrayList<ProtocolStep>();

	/**
	 * Listeners are held weakly, so a listener that nothing else references can be dropped without
	 * notice, and callers must keep their own strong reference. This list is also the lock for
	 * every add, remove and snapshot.
	 */
	private final ArrayList<WeakReference<HangingProtocolListener>> listeners = new ArrayList<WeakReference<HangingProtocolListener>>();

	/**
	 * Both constructors add one default step, so a freshly built protocol always has a step.
	 */
	public HangingProtocol() {
		addDefaultStep();
	}

	public HangingProtocol(String protName) {
		this.protName = protName;
		addDefaultStep();
	}
	
	/**
	 * Goes through addStep so the step is bound to this protocol and a step-added event fires,
	 * although no listener can be registered yet during construction.
	 */
	private void addDefaultStep() {
		ProtocolStep step = new ProtocolStep();
		addStep(step);
	}
	
	/**
	 * Returns a snapshot of the listeners still alive, pruning cleared references as it walks. It
	 * returns null, not an empty list, when none are registered or all have been collected. The
	 * fire methods iterate this copy outside the lock, so a callback may add or remove listeners
	 * without disturbing the loop.
	 */
	protected ArrayList<HangingProtocolListener> liveListeners() {
		ArrayList<HangingProtocolListener> res = null;
		synchronized (listeners) {
			if (listeners.isEmpty())
				return null;
			for(Iterator<WeakReference<HangingProtocolListener>> it = listeners.iterator(); it.hasNext(); ) {
				WeakReference<HangingProtocolListener> weakListener = it.next();
				HangingProtocolListener listener = weakListener.get();
				if (listener != null) {
					if (res == null) {
						res = new ArrayList<HangingProtocolListener>();
					}
					res.add(listener);
				}
				else {
					it.remove();
				}
			}
		}
		return res;
	}
	
	/**
	 * Duplicates are not checked: adding the same listener twice makes it receive every event
	 * twice, and removeListener drops only one entry per call.
	 */
	public void addListener(HangingProtocolListener listener) {
		synchronized (listeners) {
			listeners.add(new WeakReference<HangingProtocolListener>(listener));
		}
	}

	/**
	 * Walks by index, taking the lock afresh on each pass, and stops after removing the first
	 * entry equal to listener. Dead references met along the way are removed as well, and reaching
	 * the end without a match simply ends the loop.
	 */
	public void removeListener(HangingProtocolListener listener) {
		boolean found = true;
		int idx = 0;
		while (found) {
			synchronized (listeners) {
				if (idx < listeners.size()) {
					HangingProtocolListener existingListener = listeners.get(idx).get();
					if (existingListener != null) {
						if (existingListener.equals(listener)) {
							listeners.remove(idx);
							found = false;
						}
						idx++;
					}
					else {
						// The index is not advanced here because the removal shifts the next entry
						// into this slot.
						listeners.remove(idx);
					}
				}
				else {
					found = false;
				}
			}
		}
	}

	public void fireProtocolChanged() {
		// The local list shadows the field; a null snapshot means no live listeners, so the loop
		// body never runs. The other fire methods follow the same pattern with a different
		// callback.
		ArrayList<HangingProtocolListener> listeners = liveListeners();
		for (int i = 0; listeners != null && i < listeners.size(); i++)
			listeners.get(i).onProtocolChanged();
	}
	
	public void fireViewAdded(ViewConfig view) {
		ArrayList<HangingProtocolListener> listeners = liveListeners();
		for (int i = 0; listeners != null && i < listeners.size(); i++)
			listeners.get(i).onViewAdded(view);
	}

	public void fireViewRemoved(ViewConfig view) {
		ArrayList<HangingProtocolListener> listeners = liveListeners();
		for (int i = 0; listeners != null && i < listeners.size(); i++)
			listeners.get(i).onViewRemoved(view);
	}

	public void fireViewChanged(ViewConfig view) {
		ArrayList<HangingProtocolListener> listeners = liveListeners();
		for (int i = 0; listeners != null && i < listeners.size(); i++)
			listeners.get(i).onViewChanged(view);
	}

	public void fireViewsCleared() {
		ArrayList<HangingProtocolListener> listeners = liveListeners();
		for (int i = 0; listeners != null && i < listeners.size(); i++)
			listeners.get(i).onViewsCleared();
	}
	
	public void fireStepAdded(ProtocolStep step) {
		ArrayList<HangingProtocolListener> listeners = liveListeners();
		for (int i = 0; listeners != null && i < listeners.size(); i++)
			listeners.get(i).onStepAdded(step);
	}

	public void fireStepRemoved(ProtocolStep step) {
		ArrayList<HangingProtocolListener> listeners = liveListeners();
		for (int i = 0; listeners != null && i < listeners.size(); i++)
			listeners.get(i).onStepRemoved(step);
	}

	public void fireStepChanged(ProtocolStep step) {
		ArrayList<HangingProtocolListener> listeners = liveListeners();
		for (int i = 0; listeners != null && i < listeners.size(); i++)
			listeners.get(i).onStepChanged(step);
	}

	public void fireStepsCleared() {
		ArrayList<HangingProtocolListener> listeners = liveListeners();
		for (int i = 0; listeners != null && i < listeners.size(); i++)
			listeners.get(i).onStepsCleared();
	}

	/**
	 * The new protocol's constructor adds a default step, but copyFrom clears the steps before
	 * copying, so the result holds only the source's steps.
	 */
	public HangingProtocol copy() {
		HangingProtocol res = new HangingProtocol();
		res.copyFrom(this);
		return res;
	}

	/**
	 * Copies through the setters, so this protocol's listeners get one change event for each field
	 * that actually differs, then a cleared event and one added event per view and per step. Views
	 * and steps are duplicated with their own copy methods and rebound here by addView and
	 * addStep. This protocol's listener list is left as it is, and nothing is taken from the
	 * source's listeners.
	 */
	public void copyFrom(HangingProtocol source) {
		setProtName(source.protName);
		
		setStudyDescr(source.studyDescr);
		setStudyDescrMatchType(source.studyDescrMatchType);
		
		setModality(source.modality);
		setModalityMatchType(source.modalityMatchType);

		setManufacturer(source.manufacturer);
		setManufacturerMatchType(source.manufacturerMatchType);
		
		setBodyPartEx(source.bodyPartEx);
		setBodyPartExMatchType(source.bodyPartExMatchType);
		
		setLoadFirstPrior(source.loadFirstPrior);
		setLoadSecondPrior(source.loadSecondPrior);
		setLoadThirdPrior(source.loadThirdPrior);
		setLoadFourthPrior(source.loadFourthPrior);
		
		clearViews();
		for (int i = 0; i < source.views.size(); i++) {
			addView(source.views.get(i).copy());
		}
		
		clearSteps();
		for (int i = 0; i < source.steps.size(); i++) {
			addStep(source.steps.get(i).copy());
		}
	}

	@Override
	public String toString() {
		return getProtName();
	}

	public String getProtName() {
		return protName;
	}

	public String getModality() {
		return modality;
	}

	public String getStudyDescr() {
		return studyDescr;
	}

	public int getModalityMatchType() {
		return modalityMatchType;
	}

	public int getStudyDescrMatchType() {
		return studyDescrMatchType;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public int getManufacturerMatchType() {
		return manufacturerMatchType;
	}

	public String getBodyPartEx() {
		return bodyPartEx;
	}

	public int getBodyPartExMatchType() {
		return bodyPartExMatchType;
	}

	public boolean isLoadFirstPrior() {
		return loadFirstPrior;
	}

	public boolean isLoadSecondPrior() {
		return loadSecondPrior;
	}

	public boolean isLoadThirdPrior() {
		return loadThirdPrior;
	}

	public boolean isLoadFourthPrior() {
		return loadFourthPrior;
	}

	public int viewCount() {
		return views.size();
	}

	/**
	 * Only the upper bound is checked: an index at or past the end gives null, while a negative
	 * index reaches ArrayList.get and throws.
	 */
	public ViewConfig getView(int vix) {
		if (vix < views.size())
			return views.get(vix);
		return null;
	}

	/**
	 * Linear search returning the first view whose name equals name by case-sensitive
	 * String.equals, or null when none does.
	 */
	public ViewConfig findView(String name) {
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i).getViewName().equals(name))
				return views.get(i);
		}
		return null;
	}

	public int stepCount() {
		return steps.size();
	}
	
	/**
	 * Same bounds rule as getView: null past the end, an exception for a negative index.
	 */
	public ProtocolStep getStep(int six) {
		if (six < steps.size())
			return steps.get(six);
		return null;
	}

	public ProtocolStep findStep(String name) {
		for (int i = 0; i < steps.size(); i++) {
			if (steps.get(i).getStepName().equals(name))
				return steps.get(i);
		}
		return null;
	}

	/**
	 * Compares by identity, not equals, so a copied step with identical contents is not found;
	 * returns -1 when absent.
	 */
	public int indexOfStep(ProtocolStep findE) {
		for (int i = 0; i < steps.size(); i++) {
			if (steps.get(i) == findE)
				return i;
		}
		return -1;
	}
	
	/**
	 * This and each setter below store the value and fire onProtocolChanged only when it differs
	 * from the current one, so assigning the same value again is silent. The string setters
	 * compare through ObjectUtil.equalsNullSafe.
	 */
	public void setProtName(String protName) {
		if (!ObjectUtil.equalsNullSafe(this.protName, protName)) {
			this.protName = protName;
			fireProtocolChanged();
		}
	}

	public void setModality(String modality) {
		if (!ObjectUtil.equalsNullSafe(this.modality, modality)) {
			this.modality = modality;
			fireProtocolChanged();
		}
	}

	public void setStudyDescr(String studyDescr) {
		if (!ObjectUtil.equalsNullSafe(this.studyDescr, studyDescr)) {
			this.studyDescr = studyDescr;
			fireProtocolChanged();
		}
	}

	public void setModalityMatchType(int modalityMatchType) {
		if (this.modalityMatchType != modalityMatchType) {
			this.modalityMatchType = modalityMatchType;
			fireProtocolChanged();
		}
	}

	public void setStudyDescrMatchType(int studyDescrMatchType) {
		if (this.studyDescrMatchType != studyDescrMatchType) {
			this.studyDescrMatchType = studyDescrMatchType;
			fireProtocolChanged();
		}
	}

	public void setManufacturer(String manufacturer) {
		if (!ObjectUtil.equalsNullSafe(this.manufacturer, manufacturer)) {
			this.manufacturer = manufacturer;
			fireProtocolChanged();
		}
	}

	public void setManufacturerMatchType(int manufacturerMatchType) {
		if (this.manufacturerMatchType != manufacturerMatchType) {
			this.manufacturerMatchType = manufacturerMatchType;
			fireProtocolChanged();
		}
	}

	public void setBodyPartEx(String bodyPartEx) {
		if (!ObjectUtil.equalsNullSafe(this.bodyPartEx, bodyPartEx)) {
			this.bodyPartEx = bodyPartEx;
			fireProtocolChanged();
		}
	}

	public void setBodyPartExMatchType(int bodyPartExMatchType) {
		if (this.bodyPartExMatchType != bodyPartExMatchType) {
			this.bodyPartExMatchType = bodyPartExMatchType;
			fireProtocolChanged();
		}
	}

	public void setLoadFirstPrior(boolean loadFirstPrior) {
		if (this.loadFirstPrior != loadFirstPrior) {
			this.loadFirstPrior = loadFirstPrior;
			fireProtocolChanged();
		}
	}

	public void setLoadSecondPrior(boolean loadSecondPrior) {
		if (this.loadSecondPrior != loadSecondPrior) {
			this.loadSecondPrior = loadSecondPrior;
			fireProtocolChanged();
		}
	}

	public void setLoadThirdPrior(boolean loadThirdPrior) {
		if (this.loadThirdPrior != loadThirdPrior) {
			this.loadThirdPrior = loadThirdPrior;
			fireProtocolChanged();
		}
	}

	public void setLoadFourthPrior(boolean loadFourthPrior) {
		if (this.loadFourthPrior != loadFourthPrior) {
			this.loadFourthPrior = loadFourthPrior;
			fireProtocolChanged();
		}
	}

	/**
	 * Fires the cleared event even when the list was already empty.
	 */
	public void clearViews() {
		views.clear();
		fireViewsCleared();
	}
	
	/**
	 * Binds the view to this protocol before adding it; the same view or a same-named view can be
	 * added more than once.
	 */
	public void addView(ViewConfig view) {
		view.setProtocol(this);
		views.add(view);
		fireViewAdded(view);
	}

	/**
	 * Fires the removed event whether or not the view was in the list, since the result of remove
	 * is not checked.
	 */
	public void removeView(ViewConfig view) {
		views.remove(view);
		fireViewRemoved(view);
	}
	
	public void clearSteps() {
		steps.clear();
		fireStepsCleared();
	}

	public void addStep(ProtocolStep step) {
		step.setProtocol(this);
		steps.add(step);
		fireStepAdded(step);
	}

	/**
	 * ArrayList.add throws when index is negative or greater than stepCount, and in that case no
	 * event fires.
	 */
	public void insertStep(int index, ProtocolStep step) {
		step.setProtocol(this);
		steps.add(index, step);
		fireStepAdded(step);
	}

	/**
	 * Fires the removed event whether or not the step was present.
	 */
	public void removeStep(ProtocolStep step) {
		steps.remove(step);
		fireStepRemoved(step);
	}

	/**
	 * Checks to see whether this Hanging Protocol is matched by the given DicomObject.
	 * 
	 * @param dobj the dicom object to attempt to match 
	 * @return true if there is a match
	 */
	public boolean matches(DicomObject dobj) {
		boolean matched;
		
		
		// Each criterion resets matched, passes outright for HANG_MATCH_ANY, and otherwise fails
		// unless its branch sets matched, so a match type outside the five constants always
		// rejects. CONTAINS, DOESNT_CONTAIN and EQUALS lower-case both sides: the pattern chest
		// with CONTAINS accepts the description CT CHEST W/O.
		matched = false;
		if (studyDescrMatchType == HANG_MATCH_ANY) {
			matched = true;
		}
		else {
			String studyDescr = dobj.getStudyDescriptionCached();
			String studyDescrLower = studyDescr.toLowerCase();
			if (studyDescrMatchType == HANG_MATCH_CONTAINS) {
				if (studyDescrLower.contains(this.studyDescr.toLowerCase()))
					matched = true;
			}
			else if (studyDescrMatchType == HANG_MATCH_DOESNT_CONTAIN) {
				if (!studyDescrLower.contains(this.studyDescr.toLowerCase()))
					matched = true;
			}
			else if (studyDescrMatchType == HANG_MATCH_EQUALS) {
				if (studyDescrLower.equals(this.studyDescr.toLowerCase()))
					matched = true;
			}
			else if (studyDescrMatchType == HANG_MATCH_REGEX) {
				// The regex branch is case-sensitive and uses String.matches, which must consume
				// the whole value: the pattern CR|DX accepts CR but not CRX or cr.
				if (studyDescr.matches(this.studyDescr))
					matched = true;
			}
		}
		
		// Returns at the first failing criterion, so the later attributes of dobj are never read.
		if (!matched)
			return false;

		
		matched = false;
		if (modalityMatchType == HANG_MATCH_ANY) {
			matched = true;
		}
		else {
			String dobjModality = dobj.getModalityCached();
			String dobjModalityLower = dobjModality.toLowerCase();
			if (modalityMatchType == HANG_MATCH_CONTAINS) {
				if (dobjModalityLower.contains(this.modality.toLowerCase()))
					matched = true;
			}
			else if (modalityMatchType == HANG_MATCH_DOESNT_CONTAIN) {
				if (!dobjModalityLower.contains(this.modality.toLowerCase()))
					matched = true;
			}
			else if (modalityMatchType == HANG_MATCH_EQUALS) {
				if (dobjModalityLower.equals(this.modality.toLowerCase()))
					matched = true;
			}
			else if (modalityMatchType == HANG_MATCH_REGEX) {
				if (dobjModality.matches(this.modality))
					matched = true;
			}
		}
		
		if (!matched)
			return false;

		
		matched = false;
		if (manufacturerMatchType == HANG_MATCH_ANY) {
			matched = true;
		}
		else {
			// Unlike the description and modality checks, this one reads getManufacturerRaw rather
			// than a cached accessor.
			String dobjManufacturer = dobj.getManufacturerRaw();
			String dobjManufacturerLower = dobjManufacturer.toLowerCase();
			if (manufacturerMatchType == HANG_MATCH_CONTAINS) {
				if (dobjManufacturerLower.contains(this.manufacturer.toLowerCase()))
					matched = true;
			}
			else if (manufacturerMatchType == HANG_MATCH_DOESNT_CONTAIN) {
				if (!dobjManufacturerLower.contains(this.manufacturer.toLowerCase()))
					matched = true;
			}
			else if (manufacturerMatchType == HANG_MATCH_EQUALS) {
				if (dobjManufacturerLower.equals(this.manufacturer.toLowerCase()))
					matched = true;
			}
			else if (manufacturerMatchType == HANG_MATCH_REGEX) {
				if (dobjManufacturer.matches(this.manufacturer))
					matched = true;
			}
		}

		if (!matched)
			return false;

		
		matched = false;
		if (this.bodyPartExMatchType == HANG_MATCH_ANY) {
			matched = true;
		}
		else {
			String dobjBodyPart = dobj.getBodyPartExamined();
			String dobjBodyPartLower = dobjBodyPart.toLowerCase();
			if (this.bodyPartExMatchType == HANG_MATCH_CONTAINS) {
				if (dobjBodyPartLower.contains(this.bodyPartEx.toLowerCase()))
					matched = true;
			}
			else if (this.bodyPartExMatchType == HANG_MATCH_DOESNT_CONTAIN) {
				if (!dobjBodyPartLower.contains(this.bodyPartEx.toLowerCase()))
					matched = true;
			}
			else if (this.bodyPartExMatchType == HANG_MATCH_EQUALS) {
				if (dobjBodyPartLower.equals(this.bodyPartEx.toLowerCase()))
					matched = true;
			}
			else if (this.bodyPartExMatchType == HANG_MATCH_REGEX) {
				if (dobjBodyPart.matches(this.bodyPartEx))
					matched = true;
			}
		}

		if (!matched)
			return false;

		return true;
	}

	/**
	 * Study-level counterpart of matches. The description is tested against the single study
	 * description, while modality, manufacturer and body part pass if any one value in the study's
	 * list satisfies the criterion. With DOESNT_CONTAIN, a study holding CT and MR passes the
	 * pattern CT because MR lacks it. An empty list never passes unless the type is
	 * HANG_MATCH_ANY.
	 */
	public boolean matchesStudy(Study study) {
		boolean matched;
		
		matched = false;
		if (studyDescrMatchType == HANG_MATCH_ANY) {
			matched = true;
		}
		else {
			String studyDescr = study.getStudyDescription();
			String studyDescrLower = studyDescr.toLowerCase();
			if (studyDescrMatchType == HANG_MATCH_CONTAINS) {
				if (studyDescrLower.contains(this.studyDescr.toLowerCase()))
					matched = true;
			}
			else if (studyDescrMatchType == HANG_MATCH_DOESNT_CONTAIN) {
				if (!studyDescrLower.contains(this.studyDescr.toLowerCase()))
					matched = true;
			}
			else if (studyDescrMatchType == HANG_MATCH_EQUALS) {
				if (studyDescrLower.equals(this.studyDescr.toLowerCase()))
					matched = true;
			}
			else if (studyDescrMatchType == HANG_MATCH_REGEX) {
				if (studyDescr.matches(this.studyDescr))
					matched = true;
			}
		}
		
		if (!matched)
			return false;

		
		matched = false;
		if (modalityMatchType == HANG_MATCH_ANY) {
			matched = true;
		}
		else {
			ArrayList<String> modalities = study.getModalitiesInStudy();
			for (int i = 0; i < modalities.size(); i++) {
				// Once an entry has matched, this guard skips the remaining entries instead of
				// breaking out of the loop.
				if (!matched) {
					String studyModality = modalities.get(i);
					String studyModalityLower = studyModality.toLowerCase();
					if (modalityMatchType == HANG_MATCH_CONTAINS) {
						if (studyModalityLower.contains(this.modality.toLowerCase()))
							matched = true;
					}
					else if (modalityMatchType == HANG_MATCH_DOESNT_CONTAIN) {
						if (!studyModalityLower.contains(this.modality.toLowerCase()))
							matched = true;
					}
					else if (modalityMatchType == HANG_MATCH_EQUALS) {
						if (studyModalityLower.equals(this.modality.toLowerCase()))
							matched = true;
					}
					else if (modalityMatchType == HANG_MATCH_REGEX) {
						if (studyModality.matches(this.modality))
							matched = true;
					}
				}
			}
		}
		
		if (!matched)
			return false;

		
		matched = false;
		if (manufacturerMatchType == HANG_MATCH_ANY) {
			matched = true;
		}
		else {
			ArrayList<String> manufacturers = study.getManufacturersInStudy();
			for (int i = 0; i < manufacturers.size(); i++) {
				if (!matched) {
					String dobjManufacturer = manufacturers.get(i);
					String dobjManufacturerLower = dobjManufacturer.toLowerCase();
					if (manufacturerMatchType == HANG_MATCH_CONTAINS) {
						if (dobjManufacturerLower.contains(this.manufacturer.toLowerCase()))
							matched = true;
					}
					else if (manufacturerMatchType == HANG_MATCH_DOESNT_CONTAIN) {
						if (!dobjManufacturerLower.contains(this.manufacturer.toLowerCase()))
							matched = true;
					}
					else if (manufacturerMatchType == HANG_MATCH_EQUALS) {
						if (dobjManufacturerLower.equals(this.manufacturer.toLowerCase()))
							matched = true;
					}
					else if (manufacturerMatchType == HANG_MATCH_REGEX) {
						if (dobjManufacturer.matches(this.manufacturer))
							matched = true;
					}
				}
			}
		}

		if (!matched)
			return false;

		
		matched = false;
		if (this.bodyPartExMatchType == HANG_MATCH_ANY) {
			matched = true;
		}
		else {
			ArrayList<String> bodyParts = study.getBodyPartsInStudy();
			for (int i = 0; i < bodyParts.size(); i++) {
				if (!matched) {
					String bodyPart = bodyParts.get(i);
					String bodyPartLower = bodyPart.toLowerCase();
					if (this.bodyPartExMatchType == HANG_MATCH_CONTAINS) {
						if (bodyPartLower.contains(this.bodyPartEx.toLowerCase()))
							matched = true;
					}
					else if (this.bodyPartExMatchType == HANG_MATCH_DOESNT_CONTAIN) {
						if (!bodyPartLower.contains(this.bodyPartEx.toLowerCase()))
							matched = true;
					}
					else if (this.bodyPartExMatchType == HANG_MATCH_EQUALS) {
						if (bodyPartLower.equals(this.bodyPartEx.toLowerCase()))
							matched = true;
					}
					else if (this.bodyPartExMatchType == HANG_MATCH_REGEX) {
						if (bodyPart.matches(this.bodyPartEx))
							matched = true;
					}
				}
			}
		}

		if (!matched)
			return false;

		return true;
	}

	/**
	 * Writes each field as a child element of elem, with match types as decimal strings and flags
	 * as true or false; the element names must stay in step with readXml. Views and steps go under
	 * HangingViews and HangingSteps wrappers in list order, each child element filled by the
	 * item's own writeTo.
	 */
	public void writeXml(Document doc, Element elem) {
		XmlUtils.appendTextElement(doc, elem, "ProtName", getProtName());
		
		XmlUtils.appendTextElement(doc, elem, "StudyDescr", getStudyDescr());
		XmlUtils.appendTextElement(doc, elem, "StudyDescrMatchType", ""+getStudyDescrMatchType());
		
		XmlUtils.appendTextElement(doc, elem, "Modality", getModality());
		XmlUtils.appendTextElement(doc, elem, "ModalityMatchType", ""+getModalityMatchType());
		
		XmlUtils.appendTextElement(doc, elem, "Manufacturer", getManufacturer());
		XmlUtils.appendTextElement(doc, elem, "ManufacturerMatchType", ""+getManufacturerMatchType());
		
		XmlUtils.appendTextElement(doc, elem, "BodyPartEx", getBodyPartEx());
		XmlUtils.appendTextElement(doc, elem, "BodyPartExMatchType", ""+getBodyPartExMatchType());
		
		XmlUtils.appendTextElement(doc, elem, "LoadFirstPrior", ""+isLoadFirstPrior());
		XmlUtils.appendTextElement(doc, elem, "LoadSecondPrior", ""+isLoadSecondPrior());
		XmlUtils.appendTextElement(doc, elem, "LoadThirdPrior", ""+isLoadThirdPrior());
		XmlUtils.appendTextElement(doc, elem, "LoadFourthPrior", ""+isLoadFourthPrior());
		
		Element xviews = XmlUtils.appendTextElement(doc, elem, "HangingViews", null);
		for (int i = 0; i < views.size(); i++) {
			Element xview = XmlUtils.appendTextElement(doc, xviews, "HangingView", null);
			views.get(i).writeTo(doc, xview);
		}

		Element xsteps = XmlUtils.appendTextElement(doc, elem, "HangingSteps", null);
		for (int i = 0; i < steps.size(); i++) {
			Element xstep = XmlUtils.appendTextElement(doc, xsteps, "HangingStep", null);
			steps.get(i).writeTo(doc, xstep);
		}
	}

	/**
	 * Assigns the scalar fields directly, so unlike copyFrom no protocol-changed event fires for
	 * them, and missing elements fall back to the defaults given here. Views and steps are cleared
	 * without a cleared event, then re-added through addView and addStep, which do fire added
	 * events.
	 */
	public void readXml(Node elem) {
		this.protName = XmlUtils.getChildText(elem, "ProtName", "");
		
		this.studyDescr = XmlUtils.getChildText(elem, "StudyDescr", "");
		this.studyDescrMatchType = XmlUtils.getChildInt(elem, "StudyDescrMatchType", HANG_MATCH_ANY);
		
		this.modality = XmlUtils.getChildText(elem, "Modality", "");
		// -1 marks an absent element. An empty modality then means HANG_MATCH_ANY and a non-empty
		// one HANG_MATCH_EQUALS, so a Modality of MR with no type reads as a case-insensitive
		// exact MR match.
		this.modalityMatchType = XmlUtils.getChildInt(elem, "ModalityMatchType", -1);
		if (this.modalityMatchType == -1) {
			if (this.modality.isEmpty())
				this.modalityMatchType = HANG_MATCH_ANY;
			else
				this.modalityMatchType = HANG_MATCH_EQUALS;
		}
		
		this.manufacturer = XmlUtils.getChildText(elem, "Manufacturer", "");
		this.manufacturerMatchType = XmlUtils.getChildInt(elem, "ManufacturerMatchType", HANG_MATCH_ANY);
		
		this.bodyPartEx = XmlUtils.getChildText(elem, "BodyPartEx", "");
		this.bodyPartExMatchType = XmlUtils.getChildInt(elem, "BodyPartExMatchType", HANG_MATCH_ANY);
		
		this.loadFirstPrior = XmlUtils.getChildBoolean(elem, "LoadFirstPrior", false);
		this.loadSecondPrior = XmlUtils.getChildBoolean(elem, "LoadSecondPrior", false);
		this.loadThirdPrior = XmlUtils.getChildBoolean(elem, "LoadThirdPrior", false);
		this.loadFourthPrior = XmlUtils.getChildBoolean(elem, "LoadFourthPrior", false);
		
		this.views.clear();
		Node xviews = XmlUtils.findChild(elem, "HangingViews"); 
		if (xviews != null) {
			NodeList xviewsList = xviews.getChildNodes();
			for (int i = 0; i < xviewsList.getLength(); i++) {
				Node xviewChild = xviewsList.item(i);
				if (xviewChild.getNodeName().equals("HangingView")) {
					// Starts with a null name, and readFrom then reads its contents from the
					// element.
					ViewConfig view = new ViewConfig(null);
					view.readFrom(xviewChild);
					addView(view);
				}
			}
		}

		// Clearing here also discards the default step that the constructor added.
		this.steps.clear();
		Node xsteps = XmlUtils.findChild(elem, "HangingSteps"); 
		if (xsteps != null) {
			NodeList xstepsList = xsteps.getChildNodes();
			for (int i = 0; i < xstepsList.getLength(); i++) {
				Node xstepChild = xstepsList.item(i);
				if (xstepChild.getNodeName().equals("HangingStep")) {
					ProtocolStep step = new ProtocolStep();
					step.readFrom(xstepChild);
					addStep(step);
				}
			}
		}

		// With no HangingStep elements, one step is rebuilt from the flat OpenOnScreensDevIndexes
		// and HangingRules elements for three slots: current study, first prior and second prior.
		// Each slot gets its device indexes, null when the element is missing, and one hanging
		// view per HangingRuleStudy child.
		if (stepCount() == 0) {
			ProtocolStep step = new ProtocolStep();
			step.setProtocol(this);
			addStep(step);

			step.setDevIndexes(HANG_IX_CUR_STUDY, XmlUtils.getChildIntArray(elem, "OpenOnScreensDevIndexesCurStudy", (int[])null));

			Node ndHangingRulesCurStudy = XmlUtils.findChild(elem, "HangingRulesCurStudy");
			if (ndHangingRulesCurStudy != null) {
				NodeList xdefsList = ndHangingRulesCurStudy.getChildNodes();
				for (int i = 0; i < xdefsList.getLength(); i++) {
					Node xdefChild = xdefsList.item(i);
					if (xdefChild.getNodeName().equals("HangingRuleStudy")) {
						HangingView hangView = new HangingView(this);
						hangView.readFrom(xdefChild);
						step.addHangView(HANG_IX_CUR_STUDY, hangView);
					}
				}
			}
	
			step.setDevIndexes(HANG_IX_FIRST_PRIOR, XmlUtils.getChildIntArray(elem, "OpenOnScreensDevIndexesFirstPrior", (int[])null));
	
			Node ndHangingRulesFirstPrior = XmlUtils.findChild(elem, "HangingRulesFirstPrior");
			if (ndHangingRulesFirstPrior != null) {
				NodeList xstepsList = ndHangingRulesFirstPrior.getChildNodes();
				for (int i = 0; i < xstepsList.getLength(); i++) {
					Node xstepChild = xstepsList.item(i);
					if (xstepChild.getNodeName().equals("HangingRuleStudy")) {
						HangingView hangView = new HangingView(this);
						hangView.readFrom(xstepChild);
						step.addHangView(HANG_IX_FIRST_PRIOR, hangView);
					}
				}
			}
	
			step.setDevIndexes(HANG_IX_SECOND_PRIOR, XmlUtils.getChildIntArray(elem, "OpenOnScreensDevIndexesSecondPrior", (int[])null));
	
			Node ndHangingRulesSecondPrior = XmlUtils.findChild(elem, "HangingRulesSecondPrior");
			if (ndHangingRulesSecondPrior != null) {
				NodeList xstepsList = ndHangingRulesSecondPrior.getChildNodes();
				for (int i = 0; i < xstepsList.getLength(); i++) {
					Node xstepChild = xstepsList.item(i);
					if (xstepChild.getNodeName().equals("HangingRuleStudy")) {
						HangingView hangView = new HangingView(this);
						hangView.readFrom(xstepChild);
						step.addHangView(HANG_IX_SECOND_PRIOR, hangView);
					}
				}
			}
		}
	}
	
	/**
	 * Builds a one-view, one-step protocol accepting modality MR by case-insensitive equality; the
	 * step hangs a 3-column by 2-row view for the current study on device devIndex. The hanging
	 * view refers to the ViewConfig only through the name string, so both names must agree.
	 */
	public static HangingProtocol createMrProtocol(int devIndex) {
		HangingProtocol hangProt;
		ViewConfig view; 
		ProtocolStep step;
		HangingView hangView;
		
		hangProt = new HangingProtocol("MR Hanging Protocol"); 
		hangProt.setModality("MR");
		hangProt.setModalityMatchType(HangingProtocol.HANG_MATCH_EQUALS);
		
		view = new ViewConfig("MR default view");
		view.setSeriesCols(3); 
		view.setSeriesRows(2); 
		hangProt.addView(view); 
		
		hangView = new HangingView(hangProt);
		hangView.setHangingViewName("MR default view");
		hangView.setDevIndex(devIndex); 
		
		step = new ProtocolStep(); 
		step.setProtocol(hangProt);
		step.addHangView(HANG_IX_CUR_STUDY, hangView); 
		
		// Drops the constructor's default step so the returned protocol has just this one.
		hangProt.clearSteps();
		hangProt.addStep(step);
		
		return hangProt;
	}		
	
	/**
	 * Same construction as createMrProtocol, with CT in place of MR.
	 */
	public static HangingProtocol createCtProtocol(int devIndex) {
		HangingProtocol hangProt;
		ViewConfig view; 
		ProtocolStep step;
		HangingView hangView;
		
		hangProt = new HangingProtocol("CT Hanging Protocol"); 
		hangProt.setModality("CT");
		hangProt.setModalityMatchType(HangingProtocol.HANG_MATCH_EQUALS);
		
		view = new ViewConfig("CT default view");
		view.setSeriesCols(3); 
		view.setSeriesRows(2); 
		hangProt.addView(view); 
		
		hangView = new HangingView(hangProt);
		hangView.setHangingViewName("CT default view");
		hangView.setDevIndex(devIndex); 
		
		step = new ProtocolStep(); 
		step.setProtocol(hangProt);
		step.addHangView(HANG_IX_CUR_STUDY, hangView); 
		
		hangProt.clearSteps();
		hangProt.addStep(step);
		
		return hangProt;
	}		

	/**
	 * Same construction as createMrProtocol, with US in place of MR.
	 */
	public static HangingProtocol createUsProtocol(int devIndex) {
		HangingProtocol hangProt;
		ViewConfig view; 
		ProtocolStep step;
		HangingView hangView;
		
		hangProt = new HangingProtocol("US Hanging Protocol"); 
		hangProt.setModality("US");
		hangProt.setModalityMatchType(HangingProtocol.HANG_MATCH_EQUALS);
		
		view = new ViewConfig("US default view");
		view.setSeriesCols(3); 
		view.setSeriesRows(2); 
		hangProt.addView(view); 
		
		hangView = new HangingView(hangProt);
		hangView.setHangingViewName("US default view");
		hangView.setDevIndex(devIndex); 
		
		step = new ProtocolStep(); 
		step.setProtocol(hangProt);
		step.addHangView(HANG_IX_CUR_STUDY, hangView); 
		
		hangProt.clearSteps();
		hangProt.addStep(step);
		
		return hangProt;
	}		
	
	/**
	 * Uses a regex so one protocol covers two modalities. String.matches needs the whole value to
	 * be CR or DX, and the regex branch is case-sensitive, so cr does not match. The view is a
	 * single 1-by-1 panel.
	 */
	public static HangingProtocol createCrDxProtocol(int devIndex) {
		HangingProtocol hangProt;
		ViewConfig view; 
		ProtocolStep step;
		HangingView hangView;
		
		hangProt = new HangingProtocol("CR/DX Hanging Protocol"); 
		hangProt.setModality("CR|DX");
		hangProt.setModalityMatchType(HangingProtocol.HANG_MATCH_REGEX);
		
		view = new ViewConfig("CR/DX default view");
		view.setSeriesCols(1); 
		view.setSeriesRows(1); 
		hangProt.addView(view); 
		
		hangView = new HangingView(hangProt);
		hangView.setHangingViewName("CR/DX default view");
		hangView.setDevIndex(devIndex); 
		
		step = new ProtocolStep(); 
		step.setProtocol(hangProt);
		step.addHangView(HANG_IX_CUR_STUDY, hangView); 
		
		hangProt.clearSteps();
		hangProt.addStep(step);
		
		return hangProt;
	}		
	
	/**
	 * Builds three two-column views, each with auto-hanging off and two panel rules that pair
	 * laterality R and L with one view code, all matched with EQUALS. Each view gets its own step,
	 * so the steps run in order CC, MLO, ML, each hanging its view for the current study on
	 * devIndex.
	 */
	public static HangingProtocol createMgProtocol(int devIndex) {
		HangingProtocol hangProt;
		ViewConfig viewCC; 
		ViewConfig viewMLO; 
		ViewConfig viewML; 
		PanelHangingRule rule;
		ProtocolStep stepCC, stepMLO, stepML;
		HangingView hangViewCC, hangViewMLO, hangViewML;
		
		
		hangProt = new HangingProtocol("MG Hanging Protocol"); 
		hangProt.setModality("MG");
		hangProt.setModalityMatchType(HangingProtocol.HANG_MATCH_EQUALS);

		viewCC = new ViewConfig("Mammo CC view");
		viewCC.setSeriesCols(2); 
		viewCC.setSeriesRows(1); 
		viewCC.setAutoHanging(false); 

		// The R and L rules of a view differ only in laterality, the number passed here and the
		// horizontal alignment value; the same pairing repeats for the MLO and ML views.
		rule = new PanelHangingRule(viewCC, 1);
		rule.setImageLaterality("R"); 
		rule.setImageLateralityMatchType(HangingProtocol.HANG_MATCH_EQUALS);
		rule.setViewCode("R-10242"); 
		rule.setViewCodeMatchType(HangingProtocol.HANG_MATCH_EQUALS);
		rule.setAlignHoriz(2);
		viewCC.addHangingRule(rule);
		
		rule = new PanelHangingRule(viewCC, 2);
		rule.setImageLaterality("L"); 
		rule.setImageLateralityMatchType(HangingProtocol.HANG_MATCH_EQUALS);
		rule.setViewCode("R-10242"); 
		rule.setViewCodeMatchType(HangingProtocol.HANG_MATCH_EQUALS);
		rule.setAlignHoriz(0);
		viewCC.addHangingRule(rule);
		
		hangProt.addView(viewCC); 

		
		viewMLO = new ViewConfig("Mammo MLO view");
		viewMLO.setSeriesCols(2); 
		viewMLO.setSeriesRows(1); 
		viewMLO.setAutoHanging(false); 

		rule = new PanelHangingRule(viewMLO, 1);
		rule.setImageLaterality("R"); 
		rule.setImageLateralityMatchType(HangingProtocol.HANG_MATCH_EQUALS);
		rule.setViewCode("R-10226"); 
		rule.setViewCodeMatchType(HangingProtocol.HANG_MATCH_EQUALS);
		rule.setAlignHoriz(2);
		viewMLO.addHangingRule(rule);
		
		rule = new PanelHangingRule(viewMLO, 2);
		rule.setImageLaterality("L"); 
		rule.setImageLateralityMatchType(HangingProtocol.HANG_MATCH_EQUALS);
		rule.setViewCode("R-10226"); 
		rule.setViewCodeMatchType(HangingProtocol.HANG_MATCH_EQUALS);
		rule.setAlignHoriz(0);
		viewMLO.addHangingRule(rule);
		
		hangProt.addView(viewMLO); 

		
		viewML = new ViewConfig("Mammo ML view");
		viewML.setSeriesCols(2); 
		viewML.setSeriesRows(1); 
		viewML.setAutoHanging(false); 

		rule = new PanelHangingRule(viewML, 1);
		rule.setImageLaterality("R"); 
		rule.setImageLateralityMatchType(HangingProtocol.HANG_MATCH_EQUALS);
		rule.setViewCode("R-10224"); 
		rule.setViewCodeMatchType(HangingProtocol.HANG_MATCH_EQUALS);
		rule.setAlignHoriz(2);
		viewML.addHangingRule(rule);
		
		rule = new PanelHangingRule(viewML, 2);
		rule.setImageLaterality("L"); 
		rule.setImageLateralityMatchType(HangingProtocol.HANG_MATCH_EQUALS);
		rule.setViewCode("R-10224"); 
		rule.setViewCodeMatchType(HangingProtocol.HANG_MATCH_EQUALS);
		rule.setAlignHoriz(0);
		viewML.addHangingRule(rule);
		
		hangProt.addView(viewML); 
		
		
		// Each hanging view copies its ViewConfig's name, which is the only link between the two.
		hangViewCC = new HangingView(hangProt);
		hangViewCC.setHangingViewName(viewCC.getViewName());
		hangViewCC.setDevIndex(devIndex); 

		hangViewMLO = new HangingView(hangProt);
		hangViewMLO.setHangingViewName(viewMLO.getViewName());
		hangViewMLO.setDevIndex(devIndex); 

		hangViewML = new HangingView(hangProt);
		hangViewML.setHangingViewName(viewML.getViewName());
		hangViewML.setDevIndex(devIndex); 
		
		
		stepCC = new ProtocolStep("CC Step"); 
		stepCC.setProtocol(hangProt);
		stepCC.addHangView(HANG_IX_CUR_STUDY, hangViewCC); 
		
		stepMLO = new ProtocolStep("MLO Step"); 
		stepMLO.setProtocol(hangProt);
		stepMLO.addHangView(HANG_IX_CUR_STUDY, hangViewMLO); 
		
		stepML = new ProtocolStep("ML Step"); 
		stepML.setProtocol(hangProt);
		stepML.addHangView(HANG_IX_CUR_STUDY, hangViewML); 
		
		
		// Removes the constructor's default step before the three named steps are added in order.
		hangProt.clearSteps();

		hangProt.addStep(stepCC);
		hangProt.addStep(stepMLO);
		hangProt.addStep(stepML);
		
		return hangProt;
	}


	/**
	 * Delegates to copy instead of Object.clone, so it never throws the declared exception. The
	 * result holds copies made by each view's and step's copy method and carries no listeners.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	
	
	/**
	 * writeXml stores these values as plain integers, so changing a number changes how saved
	 * protocols are read back.
	 */
	public static final int HANG_MATCH_ANY = 0;
	public static final int HANG_MATCH_CONTAINS = 1;
	public static final int HANG_MATCH_EQUALS = 2;
	public static final int HANG_MATCH_REGEX = 3;
	public static final int HANG_MATCH_DOESNT_CONTAIN = 4;
	
	/**
	 * Slot indexes passed to ProtocolStep's setDevIndexes and addHangView; readXml uses all three,
	 * while the factories use only the current-study slot.
	 */
	public static final int HANG_IX_CUR_STUDY = 0;
	public static final int HANG_IX_FIRST_PRIOR = 1;
	public static final int HANG_IX_SECOND_PRIOR = 2;
	
}
