package com.velnonex.ibis.configuration.utils.credentialmanager;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;
import org.apache.commons.lang3.StringUtils;

/**
 * Deletes entries from the Credential Manager table.
 */
public abstract class DeleteCredentialsAction extends DeleteRowsAction {

	private static final String SET_SEPARATOR = "###";

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		try {
			super.perform(event);
		} catch (VelnonexException e) {
			// deleteRows has shown the error; the rows stay, as they do on the server
		}
	}

	@Override
	protected void deleteRows(int[] index) throws VelnonexException {
		// Confirmation comes before any server call. Declining leaves both server and table
		// untouched.
		if (!validateAliasUsage()) {
			return;
		}
		try {
			//delete from server
			I_IBISClientInterface client = IBISClient.getBlockingInstance();
			// Without a client, nothing is deleted and no message is shown.
			if (client != null) {
				Set<String> selectedAliases = getSelectedAliases(index);
				String serializedAliases = serializeStringSet(selectedAliases);
				// All selected aliases go in one call, joined by "###". The third argument uses
				// the same separator before the client UID. An alias name containing "###" cannot
				// be told apart from two names.
				client.deleteObject(CurrentUser.getName(), serializedAliases, "alias" + SET_SEPARATOR + CurrentUser.getClientUID());
			}
		} catch (VelnonexException e) {
			// The server error carries an encoded message. It is decoded into key and parameters
			// to build the localized text.
			VelnonexException parsed = e.getExceptionFromEncodedMessage();
			String message = getLangString("DeletingAliasFailed") + "\n"
					+ IBISUtilsHandler.getErrorLangString(parsed.getErrorKey(), parsed.getParams());
			IBISMessage.getInstance().showError(getTable(), message);
			throw e;
		}
	}

	/**
	 * Returns a set of the alias names of the selected rows in the Credential Manager table.
	 * @param index The indices of the rows selected in the table.
	 * @return A set of alias names.
	 */
	private Set<String> getSelectedAliases(int[] index) {
		// A HashSet merges duplicate aliases and does not keep the selection order.
		Set<String> aliases = new HashSet<>();

		for (int rowIndex : index) {
			// The indices are view indices. They are converted so that sorting or filtering does
			// not delete the wrong rows.
			CredentialRow rowValue = ((CredentialManagerTableModel) getTable().getBaseTableModel())
					.getRow(getTable().convertRowIndexToModel(rowIndex));

			aliases.add(rowValue.getAlias());
		}
		return aliases;
	}

	/**
	 * Serializes a set of strings to a single string separated by the separator.
	 * @param aliasNames Set of aliases to connect and separate.
	 * @return Set of elements separated by separator.
	 */
	private String serializeStringSet(Set<String> aliasNames) {
		return StringUtils.join(aliasNames, SET_SEPARATOR);
	}

	/**
	 * Asks the user for confirmation of the deletion.
	 * @return true if User confirmed deletion.
	 */
	private boolean validateAliasUsage() {
		int result = IBISMessage.getInstance().showQuestion(BasePanel.getLangString("IBISAliasTable.Delete"));
		// Only a yes answer counts as confirmation.
		return result == JOptionPane.YES_OPTION;
	}

	@Override
	protected abstract CredentialManagerTable getTable();
}
