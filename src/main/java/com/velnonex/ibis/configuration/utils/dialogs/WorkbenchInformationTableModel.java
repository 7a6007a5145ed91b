/*
 * Maps each IBISProperty row to two columns: its display name and its value as a string.
 */
package com.velnonex.ibis.configuration.utils.dialogs;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.utils.property.type.IBISProperty;

public class WorkbenchInformationTableModel extends AbstractBaseTableModel<IBISProperty> {

	public WorkbenchInformationTableModel(ResourceManager resourceManager) {
		super(
				resourceManager.getString("Workbench.Column.PropertyName"),
				resourceManager.getString("Workbench.Column.PropertyValue")
		);
	}

	@Override
	public Class<IBISProperty> getRowClass() {
		return IBISProperty.class;
	}


	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		IBISProperty property = this.getRow(rowIndex);
		switch (columnIndex) {
		// Column 0 holds the display name and column 1 the string value, matching the order of the
		// headers passed to super.
		case 0:
			return property.getDisplayName();
		case 1:
			return property.getStringValue();
		default:
			// Any other column index returns an empty string.
			return "";
		}
	}

}
