/*
 * Extends the property sheet model with name-based helpers. removeProperty looks for the
 * property's row, removes it through the superclass and then fires a row-deleted event if a row
 * was found. removeAll routes every property through that method, getIBISProperties filters the
 * property list by type, and containsProperty matches by name.
 */
package com.velnonex.ibis.configuration.utils.property;

import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.util.ArrayList;

public class IBISPropertySheetTableModel extends PropertySheetTableModel {

	
	@Override
	public void removeProperty(Property property) {
		// The row is looked up before calling super, because after removal it can no longer be
		// found. If several rows match, the last one is kept.
		int row = -1;
		for (int i = 0; i < getRowCount(); i++){
			Object prop = getPropertySheetElement(i);
			if (prop instanceof IBISProperty){
				IBISProperty item = (IBISProperty)prop;
				if (item.getName().equals(property.getName())){
					row = i;
				}
			}
		}
		super.removeProperty(property);
		if (row != -1){
			fireTableRowsDeleted(row,row);
		}
	}
	
	public IBISProperty[] getIBISProperties(){
		Property[] props = getProperties();
		ArrayList<IBISProperty> list = new ArrayList<IBISProperty>(props.length);
		for (Property prop : props) {
			if (prop instanceof IBISProperty)
				list.add((IBISProperty)prop);
		}
		return list.toArray(new IBISProperty[list.size()]);
	}
	
	 public boolean containsProperty(String propertyName) {
	        Property[] props = getProperties();
	        for (Property p : props) {
	            // Matches by case-sensitive name. A null propertyName throws NullPointerException.
	            if (propertyName.equals(p.getName())) {
	                return true;
	            }
	        }
	        return false;
	    }	
	 
	 public void removeAll(){
		 Property[] props = getProperties();
		 for (Property property : props) {
			// Each removal goes through removeProperty above, so its row-deleted event is fired
			// for every row that is found.
			removeProperty(property);
		}
	 }
}
