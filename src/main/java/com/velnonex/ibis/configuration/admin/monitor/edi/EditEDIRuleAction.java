/*
 * Opens the EDI rule editor dialog for the selected rule. After the dialog returns, it reselects
 * the saved rule in the table and fetches events at once. The action is enabled only when exactly
 * one row is selected and that row's format is either not an available EDI format or is licensed.
 */
package com.velnonex.ibis.configuration.admin.monitor.edi;

import com.velnonex.ibis.configuration.ruleeditor.LicenseUtil;
import com.velnonex.ibis.configuration.ruleeditor.RuleEditorPanel;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;

import java.util.List;

/**
 * This will open the EDI rule editor with selected rule.
 *
 */
public abstract class EditEDIRuleAction extends EditRowAction<EDIRuleManagementTableRow> {

	@Override
	public void editRow(final EDIRuleManagementTableRow rowToEdit) {

		// The file name comes from column 1 of the table's selected view row.
		String file = String.valueOf(getTable().getValueAt(getTable().getSelectedRow(), 1));

		EDIRuleEditorDialog dialog = new EDIRuleEditorDialog(getTable());

		dialog.setLocationRelativeToOwner();
		((RuleEditorPanel)dialog.getInputPane().getComponent(0)).loadTreeWithRuleContent(1, file);

		dialog.setVisible(true);

		String saveFileName = dialog.getSaveFileName();
		getTable().selectEDIRule(saveFileName);
		IBISEventWorkerThread.getInstance().getEventsImmediately();
    }

	@Override
	public boolean canPerform() {
		if(super.canPerform()){
			if(getTable().getRowCount() > 0 && getTable().getSelectedRowCount() == 1){
				String format = (String) ((List) getTable().getSelectedRowValues().get(0)).get(0);
				// Example: a format that is available but not licensed disables the action, while
				// a format that is not available leaves it enabled.
				return !LicenseUtil.isEDIFormatAvailable(format) || LicenseUtil.isEDIFormatLicensed(format);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public abstract EDIRuleManagementTable getTable();

}
