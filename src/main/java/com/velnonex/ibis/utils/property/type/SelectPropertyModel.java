package com.velnonex.ibis.utils.property.type;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Model class for {@link SelectProperty}...
 */
@SuppressWarnings("serial")
public class SelectPropertyModel implements Serializable {

    // LinkedHashMap to keep insertion order
    private final Map<String, String> items = new LinkedHashMap<>(1);
    private String selectedItem;

    /**
     * @return the selected item's key -> see getDisplayText
     */
    public String getSelectedItem() {
        return selectedItem;
    }

    /**
     * Sets the selected item. Important: value has to be part of your list >
     * see addItem
     * 
     * @param item
     */
    public void setSelectedItem(String item) {
        // Not validated against the items, so any key or null can be selected.
        this.selectedItem = item;
    }

    public void addItem(String item, String displayName) {
        // Adding an existing key only replaces its display name and keeps its original position.
        this.items.put(item, displayName);
    }

    public void addItem(String item) {
        this.items.put(item, null);
    }

    /**
     * @return The items (Model). The list entrys are ordered by insertion
     *         (FIFO)
     */
    public String[] getItems() {
        return this.items.keySet().toArray(new String[] {});
    }

    /**
     * Checks if the item is contained in the list See getItems
     * 
     * @param item
     * @return true if the item is contained in the list
     */
    public boolean contains(String item) {
        return this.items.containsKey(item);
    }

    public String getDisplayText(String item) {
        String text = this.items.get(item);
        // Falls back to the key itself when no display name was given or the key is unknown.
        if (text == null) {
            return item;
        }
        return text;
    }

    public SelectPropertyModel copy() {
        SelectPropertyModel copy = new SelectPropertyModel();
        // The copy gets its own map, so later addItem calls on either model do not affect the
        // other.
        copy.items.putAll(this.items);
        copy.selectedItem = this.selectedItem;
        return copy;
    }

    @Override
    public String toString() {
        // Returns null when nothing is selected.
        return getSelectedItem();
    }
    
    /**
     * Get the internal items as Map of key/displayValue
     * 
     * @return key/displayValue items
     */
    public Map<String, String> getItemsMap() {
    	// Returns the live map, so changes through it alter this model directly.
    	return items;
    }
    

}
