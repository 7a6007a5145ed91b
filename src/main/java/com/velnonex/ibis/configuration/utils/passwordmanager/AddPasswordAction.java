/*
 * Adds a new password alias from the table's append-row action. It shows an AddPasswordDialog and,
 * unless the user cancels, copies the alias, user name and password into a PasswordManagerData. It
 * sends that data's XML to the server through createObject. Only after the server call succeeds is
 * a matching row appended to the PasswordTable, so the table shows no alias that the server
 * rejected.
 */
package com.velnonex.ibis.configuration.utils.passwordmanager;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

public class AddPasswordAction extends AppendRowsAction {

	/**
	 * Table that receives the new row and whose top-level frame parents the dialog.
	 */
	private final PasswordTable table;

	public AddPasswordAction(String name, PasswordTable table) {
		super(name);
		this.table = table;
	}

	@Override
	public void appendTableRow() {

        // The dialog's result is read only after setVisible returns, so every getter below sees
        // what the user entered.
        AddPasswordDialog dialog = new AddPasswordDialog(ComponentUtils.getTopParentFrame(table));
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);

        if (dialog.isCanceled()) {
            return;
        }

        I_IBISClientInterface client = IBISClient.getBlockingInstance();

        PasswordManagerData pwdManagerData = new PasswordManagerData();
        pwdManagerData.setAlias(dialog.getAliasName());
        pwdManagerData.setUserName(dialog.getUserName());
        pwdManagerData.setPassword(dialog.getPassword());
        pwdManagerData.setAttributes();

        try {
            // Arguments are the current user's name, the user name from the dialog, an identifier
            // built from "alias###" plus the client UID, and the serialized data.
            client.createObject(CurrentUser.getName(), dialog.getUserName(),
                    "alias###" + CurrentUser.getClientUID(), pwdManagerData.toXMLString());
        } catch (VelnonexException ex) {
            // Decodes the server's error and shows a two-line localized message: a generic
            // headline, then the specific error with its parameters. Returning here leaves the
            // table untouched.
            VelnonexException parsed = ex.getExceptionFromEncodedMessage();
            String message = "CreatingAliasFailed";
            message = IBISUtilsHandler.getErrorLangString(message) + "\n"
                    + IBISUtilsHandler.getErrorLangString(parsed.getErrorKey(), parsed.getParams());
            IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite, message);
            return;
        }
		// The count taken before appending is the new row's index, e.g. 3 existing rows gives
		// index 3, which changeSelection then selects.
		int rowCount = table.getRowCount();
		if (dialog != null) {
			PasswordTableModel.PasswordRow row = new PasswordTableModel.PasswordRow(dialog.getAliasName(),
					dialog.getUserName(), dialog.getPassword());
			table.getBaseTableModel().appendRow(row);
			table.changeSelection(rowCount, 0, false, false);
			table.refresh();
		}
	}
}
