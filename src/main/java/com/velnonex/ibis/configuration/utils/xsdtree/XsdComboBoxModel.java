package com.velnonex.ibis.configuration.utils.xsdtree;

import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * The {@link XsdComboBoxModel} is an implementation of a {@link ComboBoxModel}
 * that is used to display the data in an JComboBox component.
 * 
 */
class XsdComboBoxModel extends AbstractListModel implements ComboBoxModel {
	/**
	 * Null until setData is called; getSize reports 0 in that state.
	 */
	private List _items;
	private Object _selectedItem;

	/**
	 * Set data for this combo box model
	 * @param data - the data to be set
	 */
    public void setData(final List data) {
        _items = data;
        // A non-empty list selects its first item. An empty list keeps the previous selection.
        if (data.size() > 0) {
        	_selectedItem = _items.get(0);
        }
    }
    
    /**
     * Get all of the data
     * @return List that contains the data
     */
    public List getData() {
        return _items;
    }

    /**
     * Set the selected item for this combo box model
     * @param anItem - the item that is to be selected
     */
    @Override
    public void setSelectedItem(final Object anItem) {
    	// Any object is accepted; it need not be in the list.
    	_selectedItem = anItem;
    }

    /**
     * Get the selected item for this combo box model
     * @return The selected item
     */
    @Override
    public Object getSelectedItem() {
		return _selectedItem;
	}
    
    /**
     * Get the size of the data
     * @return The size of the data 
     */
    @Override
    public int getSize() {
    	return _items == null ? 0 : _items.size();
    }

    /**
     * Get the element at index
     * @param index - the index of the element
     * @return the element for the particular index
     */
    @Override
	public Object getElementAt(int index) {
		return _items.get(index);
	}
}
