/*
 * A one-column table listing validation messages, each row backed by a ValidationInfo that pairs
 * the message text with an arbitrary user object. Callers replace the whole list at once, and
 * getValidationInfoAtRow hands back a row's ValidationInfo so its user object can be reached from
 * a selected row.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.ISTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the results of an validation process of an XSD type
 * 
 */
public class ValidationInfoTable extends ISTable {

	public ValidationInfoTable() {
		setModel(new ValidationInfoTableModel());
	}
	
	/**
	 * Replaces the model's list and fires a data-changed event; the list is kept by reference, not
	 * copied.
	 */
	public void setValidationInfoList(List<ValidationInfo> validationInfoList){
		((ValidationInfoTableModel) getModel()).setValidationInfoList(validationInfoList);
	}
	
	public ValidationInfo getValidationInfoAtRow(int row){
		// The model returns the ValidationInfo object itself for any column, so column 0 serves as
		// a row lookup.
		return (ValidationInfo) getValueAt(row, 0);
	}

	@Override
	public String getComponentName() {
		return "ValidationInfo";
	}
	
	public class ValidationInfoTableModel extends AbstractBaseTableModel{
		
		/**
		 * Starts empty so the table has zero rows before any list is set; a null list is not
		 * accepted, since getRowCount would then throw NullPointerException.
		 */
		private List<ValidationInfo> validationInfoList = new ArrayList<ValidationInfo>();
		
		public ValidationInfoTableModel() {
			super(new String[]{"Message"});
		}
		
		public void setValidationInfoList(List<ValidationInfo> validationInfoList){
			this.validationInfoList = validationInfoList;
			fireTableDataChanged();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// The column index is ignored; each cell value is the whole ValidationInfo, whose
			// toString returns the message.
			return validationInfoList.get(rowIndex);
		}

		@Override
		public int getRowCount() {
			return validationInfoList.size();
		}

		@Override
		public int getColumnCount() {
			return 1;
		}
		
		@Override
		public Class<?> getRowClass() {
			return String.class;
		}
	}
	
	public static class ValidationInfo {
		private String message;
		private Object userObject;
		
		public ValidationInfo(String message, Object userObject) {
			this.message = message;
			this.userObject = userObject;
		}
		
		public String getMessage() {
			return message;
		}
		
		public Object getUserObject() {
			return userObject;
		}
		
		/**
		 * Returns the message, so a ValidationInfo reads as its text wherever it is turned into a
		 * string.
		 */
		@Override
		public String toString() {
			return message;
		}
	}
}
