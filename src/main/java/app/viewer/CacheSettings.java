/*
 * Holds worklist and prefetch switches, a purge policy, a fetch limit, a modified flag and a
 * WorkflowFilter, and notifies weakly held ValueChangeListener objects when prefetch, purge policy
 * or filter change. The filter calls back through onChanged, which relays the change to the same
 * listeners. The prefetch and purge-policy setters notify only on a real change, so copyFrom and
 * readXml report just the values that differ. Fetch limit and modified flag are neither persisted
 * nor copied.
 */
package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements both worklist and prefetch settings.
 */
public class CacheSettings implements FilterListener, Cloneable {

	private boolean worklistEnabled = true;
	private boolean prefetchEnabled = false;
	
	private int purgePolicy = 0;
	private WorkflowFilter filter = new WorkflowFilter();
	private int fetchLimit = 0;
	private boolean modified = false;
	
	/**
	 * Links the filter to this object so filter changes arrive in onChanged; clone relies on this
	 * constructor giving the copy its own filter and its own link.
	 */
	public CacheSettings() {
		filter.addListener(this);
	}
	
	
	/**
	 * Weak references mean registration alone does not keep a listener alive; entries whose
	 * referent was collected are pruned lazily by removeListener and the notify methods.
	 */
	protected final ArrayList<WeakReference<ValueChangeListener>> listeners = 
		new ArrayList<WeakReference<ValueChangeListener>>();

	public void addListener(ValueChangeListener textListener) {
		synchronized (listeners) {
			listeners.add(new WeakReference<ValueChangeListener>(textListener));
		}
	}

	/**
	 * Walks the list under the lock one entry at a time, dropping cleared references without
	 * advancing the index, and stops after removing the first entry equal to the argument, so a
	 * listener added twice needs two calls.
	 */
	public void removeListener(ValueChangeListener textListener) {
		WeakReference<ValueChangeListener> ref = null;
		ValueChangeListener item = null;
		int index = 0;
		boolean found = false;
		while (!found) {
			synchronized (listeners) {
				if (index < listeners.size()) {
					ref = listeners.get(index);
					item = ref.get();
					if (item != null) {
						if (item.equals(textListener)) {
							listeners.remove(index);
							found = true;
						}
						index++;
					} else {
						listeners.remove(index);
					}
				} else {
					found = true;
				}
			}
		}
	}	
	
	/**
	 * Reads one live entry per lock hold and calls flagChanged after releasing the lock, so
	 * listener code never runs while the list is locked and may add or remove listeners; the index
	 * advances only past live entries because removing a cleared one shifts the next entry into
	 * its place.
	 */
	public void notifyPrefetchEnabled(boolean enabled) {
		WeakReference<ValueChangeListener> ref = null;
		ValueChangeListener item = null;
		int index = 0;
		boolean end = false;
		while (!end) {
			item = null;
			synchronized (listeners) {
				if (index < listeners.size()) {
					ref = listeners.get(index);
					item = ref.get();
					if (item != null) {
						index++;
					} else {
						listeners.remove(index);
					}
				} else {
					end = true;
				}
			}
			if (item != null) {
				item.flagChanged(enabled);
			}
		}
	}
	/**
	 * Same walk as notifyPrefetchEnabled, delivering the new policy through indexChanged.
	 */
	public void notifyPurgePolicy(int purgePolicy) {
		WeakReference<ValueChangeListener> ref = null;
		ValueChangeListener item = null;
		int index = 0;
		boolean end = false;
		while (!end) {
			item = null;
			synchronized (listeners) {
				if (index < listeners.size()) {
					ref = listeners.get(index);
					item = ref.get();
					if (item != null) {
						index++;
					} else {
						listeners.remove(index);
					}
				} else {
					end = true;
				}
			}
			if (item != null) {
				item.indexChanged(purgePolicy);
			}
		}
	}	
	public void notifyFilterChanged(ObservableFilter updatedFilter) {
		WeakReference<ValueChangeListener> ref = null;
		ValueChangeListener item = null;
		int index = 0;
		boolean end = false;
		while (!end) {
			item = null;
			synchronized (listeners) {
				if (index < listeners.size()) {
					ref = listeners.get(index);
					item = ref.get();
					if (item != null) {		
						index++;
					} else {
						listeners.remove(index);
					}
				} else {
					end = true;
				}
			}
			if (item != null) {
				item.handlerChanged(updatedFilter);
			}
		}
	}	
	
	@Override
	public Object clone() {
		CacheSettings copy = new CacheSettings();
		copy.copyFrom(this);
		return copy;
	}
	
	/**
	 * Goes through the setters, so this object's listeners hear of prefetch and policy changes; a
	 * fresh clone has no listeners yet, so nothing is reported there.
	 */
	public void copyFrom(CacheSettings src) {
		setWorklistEnabled(src.worklistEnabled);
		setPrefetchEnabled(src.prefetchEnabled);
		setPurgePolicy(src.purgePolicy);
		filter.copyFrom(src.filter);
	}
	
	@Override
	public void onChanged(ObservableFilter src) {
		notifyFilterChanged(src);
	}
	
	public boolean getWorklistEnabled() {
		return worklistEnabled;
	}

	public boolean getPrefetchEnabled() {
		return prefetchEnabled;
	}

	public int getPurgePolicy() {
		return purgePolicy;
	}
	
	public WorkflowFilter getFilter() {
		return filter;
	}
	
	public int getFetchLimit() {
		return fetchLimit;
	}	
	
	public boolean getModified() {
		return modified;
	}	
	
	public void setWorklistEnabled(boolean newValue) {
		if (worklistEnabled != newValue) {
			worklistEnabled = newValue;
		}
	}

	public void setPrefetchEnabled(boolean newValue) {
		if (this.prefetchEnabled != newValue) {
			this.prefetchEnabled = newValue;
			notifyPrefetchEnabled(newValue);
		}
	}
	
	public void setPurgePolicy(int newValue) {
		if (this.purgePolicy != newValue) {
			this.purgePolicy = newValue;
			notifyPurgePolicy(this.purgePolicy);
		}
	}
	
	public void setFetchLimit(int newValue) {
		this.fetchLimit = newValue;
	}
	
	public void setModified(boolean modified) {
		this.modified = modified;
	}
	
	public void writeXml(Document document, Element rootEl) {
		XmlUtils.appendTextElement(document, rootEl, "WorklistEnabled", "" + worklistEnabled);
		XmlUtils.appendTextElement(document, rootEl, "PrefetchEnabled", "" + prefetchEnabled);
		XmlUtils.appendTextElement(document, rootEl, "PurgePolicy", "" + purgePolicy);
		// The filter is only stored for purge policy 1
		if (purgePolicy == 1) {
			Element filterEl = XmlUtils.appendTextElement(document, rootEl, "Filter", (String) null);
			filter.writeXml(document, filterEl);
		}
	}
	
	/**
	 * The purge policy is read before the filter check so the check sees the new value; each
	 * missing element defaults to the current value and leaves it unchanged.
	 */
	public void readXml(Node rootNode) {
		this.setWorklistEnabled(
				XmlUtils.getChildBoolean(rootNode, "WorklistEnabled", worklistEnabled));
		this.setPrefetchEnabled(
				XmlUtils.getChildBoolean(rootNode, "PrefetchEnabled", prefetchEnabled));
		this.setPurgePolicy(
				XmlUtils.getChildInt(rootNode, "PurgePolicy", purgePolicy));
		if (purgePolicy == 1) {
			Node filterNode = XmlUtils.findChild(rootNode, "Filter");
			if (filterNode != null) {
				filter.readXml(filterNode);
			}
		}
	}
}
