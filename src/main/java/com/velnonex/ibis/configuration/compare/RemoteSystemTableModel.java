/*
 * Shows each remote system as protocol, host, port and user in columns 0 to 3, matching the header
 * order RemoteSystemSelectionDialog passes in. Every row must be a RemoteSystem.
 */
package com.velnonex.ibis.configuration.compare;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;

public class RemoteSystemTableModel extends AbstractBaseTableModel{

	/**
	 * 
	 * @param tableHeaders
	 *            the display names for the table
	 */
	public RemoteSystemTableModel(String[] tableHeaders) {
		super(tableHeaders);

	}

	@Override
	public Class getRowClass() {
		return RemoteSystem.class;
	}

	@Override
	public Object getValueAt(Object row, int columnIndex) {
		String value;
		RemoteSystem remoteSystems = (RemoteSystem) row;
		switch (columnIndex) {
		case 0:
			value = remoteSystems.getProtocol();
			break;
		case 1:
			value = remoteSystems.getUrl();
			break;
		case 2:
			value = remoteSystems.getPort();
			break;
		case 3:
			value = remoteSystems.getUserName();
			break;
		// Any other column index shows an empty string.
		default:
			value = "";
		}

		return value;
	}

}
