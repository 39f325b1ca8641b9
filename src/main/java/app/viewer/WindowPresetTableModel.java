/*
 * Holds the editable list of window presets behind a five-column Swing table and reports changes
 * to two audiences. Swing table listeners are told through fireChanged, which runs
 * fireTableDataChanged via SwingUtils.runOnEventThread, and WindowPresetListener objects are told
 * through the notify methods. Mutators update the list first and then fire both kinds of event.
 * Listeners are held only weakly and are snapshotted before each round of callbacks, so a listener
 * can be collected without unregistering and the callbacks run outside the lock.
 */
package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;

public class WindowPresetTableModel extends AbstractTableModel implements Cloneable
{
    private ArrayList<WindowLevelPreset> presets = new ArrayList<WindowLevelPreset>();
    /**
     * Weak references let a listener be garbage collected while it is still registered; dead
     * entries are pruned in snapshotListeners.
     */
    private final ArrayList<WeakReference<WindowPresetListener>> listeners = new ArrayList<WeakReference<WindowPresetListener>>();

    public WindowPresetTableModel()
    {
    }

    protected ArrayList<WindowPresetListener> snapshotListeners()
    {
        // Returns null rather than an empty list when no live listener remains, which is why the
        // notify loops test for null. The copy is taken under the lock so that the callbacks can
        // run without holding it.
        ArrayList<WindowPresetListener> listenersCopy = null;
        synchronized (this.listeners) {
            if (!this.listeners.isEmpty()) {
                Iterator<WeakReference<WindowPresetListener>> iter = this.listeners.iterator();
                while (iter.hasNext()) {
                    WeakReference<WindowPresetListener> ref = iter.next();
                    WindowPresetListener listener = ref.get();
                    if (listener != null) {
                        if (listenersCopy == null)
                            listenersCopy = new ArrayList<WindowPresetListener>();
                        listenersCopy.add(listener);
                    } else {
                        // Remove the dead reference
                        iter.remove();
                    }
                }
            }
        }
        return listenersCopy;
    }

    public void notifyAdded(WindowLevelPreset added)
    {
        ArrayList<WindowPresetListener> listeners = snapshotListeners();

        for (int i = 0; listeners != null && i < listeners.size(); ++i) {
            WindowPresetListener listener = listeners.get(i);
            listener.onPresetAdded(this, added);
        }
    }

    public void notifyChanged(WindowLevelPreset changed)
    {
        ArrayList<WindowPresetListener> listeners = snapshotListeners();

        for (int i = 0; listeners != null && i < listeners.size(); ++i) {
            WindowPresetListener listener = listeners.get(i);
            listener.onPresetChanged(this, changed);
        }
    }

    public void notifyAllChanged()
    {
        ArrayList<WindowPresetListener> listeners = snapshotListeners();

        for (int i = 0; listeners != null && i < listeners.size(); ++i) {
            WindowPresetListener listener = listeners.get(i);
            listener.onPresetsReset(this);
        }
    }

    public WindowPresetTableModel copy()
    {
        WindowPresetTableModel copy = new WindowPresetTableModel();
        copy.copyFrom(this);
        return copy;
    }

    public void copyFrom(WindowPresetTableModel other)
    {
        if (other != null) {
            // Presets are deep-copied, and any preset equal in every field to one already copied
            // is skipped, so duplicates in the source collapse to one entry.
            this.presets.clear();
            for (int i = 0; i < other.size(); ++i) {
                WindowLevelPreset p = other.getPreset(i);
                if (this.presets.contains(p))
                    continue;
                this.presets.add(p.copy());
            }
            fireChanged();
            notifyAllChanged();
        }
    }

    public void fireChanged()
    {
        SwingUtils.runOnEventThread(new Runnable()
        {
            @Override
            public void run()
            {
                fireTableDataChanged();
            }
        }, false);
    }

    public void addOrUpdate(WindowLevelPreset defPreset, boolean overwriteExisting)
    {
        if (defPreset == null)
            return;
        // Presets are matched by description, ignoring case. An existing match is updated in place
        // only when overwriteExisting is set, and nothing fires otherwise. A new preset is stored
        // by reference, not copied, so later changes to the caller's object show in the table.
        WindowLevelPreset foundPreset = findByDescription(defPreset.getDescription());
        if (foundPreset != null) {
            if (overwriteExisting) {
                foundPreset.copyFrom(defPreset);
                fireChanged();
                notifyAllChanged();
            }
        } else {
            this.presets.add(defPreset);
            fireChanged();
            notifyAdded(defPreset);
        }
    }

    public int size()
    {
        return this.presets.size();
    }

    public WindowLevelPreset getPreset(int idx)
    {
        // An index at or past the end gives null, but a negative index reaches ArrayList.get and
        // throws.
        if (idx >= this.presets.size())
            return null;
        return this.presets.get(idx);
    }

    public Vector getAnyModalityPresets()
    {
        Vector ret = new Vector();
        for (int i = 0; i < this.presets.size(); ++i) {
            WindowLevelPreset pl = this.presets.get(i);
            // An empty modality marks a preset usable for any modality.
            if (pl.getModality().length() == 0)
                ret.addElement(pl);
        }
        return ret;
    }

    public Vector getPresetsByModality(String modality)
    {
        Vector ret = new Vector();
        for (int i = 0; i < this.presets.size(); ++i) {
            WindowLevelPreset pl = this.presets.get(i);
            // The modality is matched ignoring case, and a null argument matches nothing.
            if (pl.getModality().equalsIgnoreCase(modality))
                ret.addElement(pl);
        }
        return ret;
    }

    public WindowLevelPreset findByDescription(String description)
    {
        for (int i = 0; i < this.presets.size(); ++i) {
            WindowLevelPreset preset = this.presets.get(i);
            // Because matching ignores case, addOrUpdate treats descriptions that differ only in
            // case as the same preset.
            if (preset.getDescription().equalsIgnoreCase(description))
                return preset;
        }
        return null;
    }

    public WindowLevelPreset findByKeyStroke(KeyStroke k)
    {
        // A null key never matches, not even a preset that has no shortcut.
        if (k == null)
            return null;
        for (int i = 0; i < this.presets.size(); ++i)
            if (ObjectUtil.equalsNullSafe(this.presets.get(i).getKeyStroke(), k))
                return this.presets.get(i);
        return null;
    }

    public void clearAll()
    {
        this.presets.clear();
        fireChanged();
        notifyAllChanged();
    }

    public void removePreset(int idx)
    {
        // Removal is reported through onPresetChanged with the removed preset. An index past the
        // end is ignored, while a negative one throws.
        if (idx < this.presets.size()) {
            WindowLevelPreset removed = this.presets.get(idx);
            this.presets.remove(idx);
            notifyChanged(removed);
            fireChanged();
        }
    }

    public void setPreset(int idx, WindowLevelPreset preset)
    {
        // Stores the given object itself and throws for an index outside the list.
        this.presets.set(idx, preset);
        fireChanged();
        notifyAllChanged();
    }

    @Override
    public int getColumnCount()
    {
        // The columns are description, modality, window width, window center and keyboard
        // shortcut, in the order that getColumnName and getValueAt use.
        return 5;
    }

    @Override
    public int getRowCount()
    {
        return this.size();
    }

    @Override
    public String getColumnName(int columnIndex)
    {
        if (columnIndex == 0)
            return Messages.getPrimaryLogger().getString("winLevelPresetsFrame.presetDescr");
        else if (columnIndex == 1)
            return Messages.getPrimaryLogger().getString("winLevelPresetsFrame.presetModality");
        else if (columnIndex == 2)
            return Messages.getPrimaryLogger().getString("winLevelPresetsFrame.presetWinWidth");
        else if (columnIndex == 3)
            return Messages.getPrimaryLogger().getString("winLevelPresetsFrame.presetWinCenter");
        else if (columnIndex == 4)
            return Messages.getPrimaryLogger().getString("winLevelPresetsFrame.presetKeyboardShortcut");
        return "";
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // rowIndex must be inside the list; the null check covers only null entries stored through
        // setPreset.
        WindowLevelPreset preset = this.presets.get(rowIndex);
        if (preset == null)
            return null;

        if (columnIndex == 0)
            return preset.getDescription();
        else if (columnIndex == 1) {
            String modality = preset.getModality();
            // An empty modality is shown as the localized any-modality label instead of a blank
            // cell.
            if (modality.length() == 0)
                modality = Messages.getPrimaryLogger().getString("winLevelPresetsFrame.presetAnyModality");
            return modality;
        } else if (columnIndex == 2)
            return "" + preset.getWindowWidth();
        else if (columnIndex == 3)
            return "" + preset.getWindowCenter();
        else if (columnIndex == 4)
            return SwingUtils.keyStrokeToText(preset.getKeyStroke());
        return null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Returns a deep copy through copy(), and that copy starts with no listeners.
        return copy();
    }
}
