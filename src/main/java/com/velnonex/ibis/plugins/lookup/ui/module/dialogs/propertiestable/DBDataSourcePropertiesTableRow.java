/*
 * Adds input and output flags to a column row, kept mutually exclusive, and switches the row's use
 * flag when either flag is set.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.dialogs.propertiestable;

import com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.propertiestables.DBDatasourcePropertiesTableRow;

public class DBDataSourcePropertiesTableRow extends DBDatasourcePropertiesTableRow  {

	private boolean fIsColumnIn = false;
	private boolean fIsColumnOut = false;
	
	public boolean isColumnIn() {
		return fIsColumnIn;
	}

	/**
	 * For a row flagged as output, setIsColumnIn(true) clears out, which sets useRow false. The
	 * final line then sets it true again, so this step must come last.
	 */
	public void setIsColumnIn(boolean isColumnIn) {
		this.fIsColumnIn = isColumnIn;
		if (isColumnIn()) {
			setIsColumnOut(false);
		}
		setUseRow(isColumnIn());
	}

	public boolean isColumnOut() {
		return fIsColumnOut;
	}

	public void setIsColumnOut(boolean isColumnOut) {
		this.fIsColumnOut = isColumnOut;
		if (isColumnOut()) {
			setIsColumnIn(false);
		}
		setUseRow(isColumnOut());
	}
	
}
