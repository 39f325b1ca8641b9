package it.drarivo.imageviewer.widgets;

import app.viewer.ObjectUtil;
import app.viewer.BaseAction;

import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * Combo model that uses the given list itself, not a copy. Changes made to that list elsewhere
 * fire no list events.
 */
public class ItemListModel extends AbstractListModel implements ComboBoxModel {
    private ArrayList<BaseAction> items;
    private BaseAction selectedItem;
    
    public ItemListModel(ArrayList<BaseAction> list) {
        items = list; 
    }

    @Override
    public Object getElementAt(int index) {
        return items.get(index);
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public Object getSelectedItem() {
        return selectedItem;
    }

    @Override
    public void setSelectedItem(Object anItem) {
        // Fires only on a real change. The -1, -1 range is the convention combo boxes use for a
        // selection change.
        if (!ObjectUtil.equalsNullSafe(selectedItem, anItem)) {
            selectedItem = (BaseAction) anItem;
            fireContentsChanged(this, -1, -1);
        }
    }
    
    /**
     * Selects the element with the given ID.
     * If the id does not match a row then the current selection is cleared.
     * @param id the ID of the element to select
     */
    public void selectById(String id) {
        for(int i = 0; i < items.size(); ++i) {
            // The first match wins, so a later item with the same ID can never be chosen here.
            if(items.get(i).getID().equals(id)) {
                setSelectedItem(items.get(i));
                return;
            }
        }
        setSelectedItem(null);
    }

    /**
     * Selects the first element in the model
     */
    public void selectFirst() {
        // An empty list leaves the current selection untouched.
        if(!items.isEmpty())
            setSelectedItem(items.get(0));
    }
}
