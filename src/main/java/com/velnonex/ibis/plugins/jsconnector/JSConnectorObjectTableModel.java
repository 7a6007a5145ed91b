/*
 * Table model that exposes each ObjectData row through the column indexes OBJECT, OBJECT_ID and
 * OBJECT_NAMESPACES. getValueAt and setValueAt compare the column index against each constant in
 * turn. Every cell is reported as editable.
 */
package com.velnonex.ibis.plugins.jsconnector;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.util.Map;

/**
 * This is the table model for the TableData of the JSConnectorClient, a list of JavaScript objects and their mappings.
 *
 */
public class JSConnectorObjectTableModel extends AbstractBaseTableModel<JSConnectorObjectTable.ObjectData> {

	/**
	 * Column indexes used by getValueAt and setValueAt; the header built in the constructor names
	 * columns 0 (key) and 1 (mapping).
	 */
	public static int OBJECT = 0;
	
	public static int OBJECT_ID = 1;
	
	public static int OBJECT_NAMESPACES = 2;
	
	/**
     * Creates a new <code>JSConnectorObjectTableModel</code> with its column headers
     */
	public JSConnectorObjectTableModel() {
	    super(new String[] { BasePanel.getLangString("JSC.JSKey"), BasePanel.getLangString("JSC.JSMapping")});
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
	    return true;
	}
	
	/**
     * Inherits some javadoc from {@link com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel#getRowClass()}
     */
    @Override
    public Class<JSConnectorObjectTable.ObjectData> getRowClass() {
        return JSConnectorObjectTable.ObjectData.class;
    }

    @Override
    public Object getValueAt(JSConnectorObjectTable.ObjectData row, int columnIndex) {
        // A missing row yields null for every column.
        if (row == null) {
            return null;
        }

        if (columnIndex == OBJECT) {
        	return row.object;
            
        }
        
        if (columnIndex == OBJECT_ID) {
        	return row.objectId;
        }
        
        if (columnIndex == OBJECT_NAMESPACES) {
        	return row.namespaces;
        }
        
        
        return null;
    }
    
    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        JSConnectorObjectTable.ObjectData data = getRow(rowIndex);

        // A null value or a missing row leaves the data untouched and fires no update, so a cell
        // cannot be set to null this way.
        if (data == null || value == null) {
            return;
        }

        if (columnIndex == OBJECT) {
        	// The key is cast to String, while objectId uses toString, so any non-null object is
        	// stored as text; an Integer 5, for example, becomes "5".
        	data.object = (String) value;
        }
        
        if (columnIndex == OBJECT_ID) {
        	data.objectId = value.toString();
        }
        
        if (columnIndex == OBJECT_NAMESPACES) {
        	data.namespaces = (Map)value;
        }
        
        // Notifies listeners for this cell, even when the column index matched none of the
        // constants.
        fireTableCellUpdated(rowIndex, columnIndex);
    }
}
