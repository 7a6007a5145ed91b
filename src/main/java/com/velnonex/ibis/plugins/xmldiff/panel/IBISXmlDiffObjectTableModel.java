/*
 * Table model over ObjectData rows with two header columns, object path and object ID. Index
 * OBJECT_NAMESPACES has no header; it reads or replaces the row's namespace map for callers that
 * go through the model. Every cell is editable.
 */
package com.velnonex.ibis.plugins.xmldiff.panel;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.util.Map;

/**
 * Tablemodel for configration of identifiable objects in IBIS XMLDiff plugin
 */
public class IBISXmlDiffObjectTableModel extends
		AbstractBaseTableModel<IBISXmlDiffObjectTable.ObjectData> {

	public static int OBJECT = 0;
	public static int OBJECT_ID = 1;
	public static int OBJECT_NAMESPACES = 2;
	

	public IBISXmlDiffObjectTableModel() {
		super(new String[] { BasePanel.getLangString("XmlDIff.ObjectIdent.ObjectColumn"),
				BasePanel.getLangString("XmlDIff.ObjectIdent.ObjectIDColumn") });
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}

	@Override
	public Class<IBISXmlDiffObjectTable.ObjectData> getRowClass() {
		return IBISXmlDiffObjectTable.ObjectData.class;
	}

	/**
	 * Returns null for a missing row and for any index other than the three constants.
	 */
	@Override
	public Object getValueAt(IBISXmlDiffObjectTable.ObjectData row, int columnIndex) {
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
		// Values are cast to the column's type, so a value of the wrong type throws
		// ClassCastException. When getRow yields null, nothing changes and no event is fired.
		IBISXmlDiffObjectTable.ObjectData data = getRow(rowIndex);

		if (data != null) {
			if (columnIndex == OBJECT)
				data.object = (String) value;
			if (columnIndex == OBJECT_ID)
				data.objectId = (String) value;
			if (columnIndex == OBJECT_NAMESPACES)
				data.namespaces = (Map<String,String>) value;
			fireTableCellUpdated(rowIndex, columnIndex);
		}
	}
}
