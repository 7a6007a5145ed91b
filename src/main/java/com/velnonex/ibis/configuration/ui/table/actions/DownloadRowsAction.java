package com.velnonex.ibis.configuration.ui.table.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Downloads the selected row from the table.<br>
 * The action is only available when exactly one row is selected.
 */
public abstract class DownloadRowsAction extends AbstractToolsetAction {

	/**
	 * The caller supplies the name; unlike the other row actions, no accelerator key is set.
	 */
	public DownloadRowsAction(String name) {
		super(name, ImageServer.getInstance().getImageIcon(IconConstants.RULE_ARROW_DOWN));
	}

	@Override
	public void perform(ActionEvent event)
			throws VelnonexException {
		downloadTableRow();
	}

	/**
	 * override this method, to resolve which rows should be downloaded from the table
	 * 
	 * @return the indexes of the rows to download
	 */
	protected abstract int[] getSelectedTableRows();

	@Override
	public boolean canPerform() {
		if (super.canPerform()) {
			// Exactly one row must be selected; no selection or several rows disables the action.
			return getSelectedTableRows().length == 1;
		}
		return false;
	}
	
	/**
	 * override this method, in order to specify the download action.<br>
	 * This will be called, when this action is triggered.
	 */
	public abstract void downloadTableRow();
}
