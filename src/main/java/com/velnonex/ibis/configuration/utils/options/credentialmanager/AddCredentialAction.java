/*
 * Adds a credential by showing a dialog, storing the entered values on the server and then
 * appending a matching row to the local credential table. After the dialog closes, its fields are
 * copied into a PasswordManagerData object, which is sent to the server as XML. The table row is
 * added only after the server call succeeds. A server failure shows an error and reloads the table
 * from the server, so the view matches what was stored. Subclasses supply the table, which serves
 * as the dialog owner, the error parent and the row target.
 */
package com.velnonex.ibis.configuration.utils.options.credentialmanager;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;
import java.util.Optional;

public abstract class AddCredentialAction extends AppendRowsAction {

	private static final IBISTracer TRACER = IBISTracer.getTracer(AddCredentialAction.class);

	@Override
	public void appendTableRow() {
		AddCredentialDialog dialog = createAddCredentialDialog();
		dialog.setVisible(true);
		// A canceled dialog ends the action with nothing sent to the server and no row added.
		if (dialog.isCanceled()) {
			return;
		}
		addNewCredentialOnServer(dialog);
	}

	private void addNewCredentialOnServer(AddCredentialDialog dialog) {
		Optional<PasswordManagerData> credentialManagerData = buildCredentialManagerData(dialog);
		// If reading the dialog fails, nothing is sent and no row is added. The failure is reported
		// to the user.
		if (credentialManagerData.isEmpty()) {
			return;
		}
		try {
			I_IBISClientInterface client = IBISClient.getBlockingInstance();
			// With no client available, nothing is sent, no row is added and no message is shown.
			if (client != null) {
				// The call passes the current user as owner, the resolved user name, a key made of
				// the fixed prefix plus the client UID, and the credential serialized as XML.
				client.createObject(CurrentUser.getName(), getUsername(dialog), "alias###" + CurrentUser.getClientUID(),
						credentialManagerData.get().toXMLString());
				updateTable(dialog);
			}
		} catch (VelnonexException e) {
			TRACER.debug("Failed to add credentials on server side.", e);
			IBISMessage.getInstance().showError(getTable(), e);
			// Reloading after a failure discards any local state that may differ from the server.
			getTable().loadDataFromServer();
		}
	}

	private String getUsername(AddCredentialDialog dialog) {
		// For example, a blank user name in the dialog sends the current user's name to the server
		// instead.
		if (StringUtil.isNotSet(dialog.getUserName())) {
			return CurrentUser.getName();
		} else {
			return dialog.getUserName();
		}
	}

	private void updateTable(AddCredentialDialog dialog) {
		try {
			CredentialRow row = new CredentialRow(dialog.getAliasName(), dialog.getTypeName(), dialog.getUserName(),
					dialog.getPassword(),
					dialog.getTrustStore(), dialog.getKeyStore(), dialog.getExpiryDate(), dialog.getDescription(),
					dialog.getTruststorePassword(), dialog.getTruststoreFile(), dialog.getKeystorePassword(),
					dialog.getKeystoreFile());
			getTable().getBaseTableModel().appendRow(row);
			getTable().refresh();
		} catch (IOException e) {
			TRACER.debug("Failed to update credentials manager table.", e);
			IBISMessage.getInstance().showError(getTable(), "Failed to update table. Please reopen Credential manager.",
					e.getMessage());
		}
	}

	private Optional<PasswordManagerData> buildCredentialManagerData(AddCredentialDialog dialog) {
		// An IOException from any dialog getter drops the partly filled object, so the server
		// never receives a half-built credential.
		try {
			PasswordManagerData data = new PasswordManagerData();
			data.setAlias(dialog.getAliasName());
			data.setPassword(dialog.getPassword());
			data.setUserName(dialog.getUserName());
			data.setType(dialog.getTypeName());
			data.setExpiryDate(dialog.getExpiryDate());
			data.setKeystore(dialog.getKeyStore());
			data.setTrustStore(dialog.getTrustStore());
			data.setDescription(dialog.getDescription());
			data.setTruststoreFile(dialog.getTruststoreFile());
			data.setKeystoreFile(dialog.getKeystoreFile());
			data.setTruststorePassword(dialog.getTruststorePassword());
			data.setKeystorePassword(dialog.getKeystorePassword());
			return Optional.of(data);
		} catch (IOException e) {
			TRACER.debug("Failed to build credentials manager data.", e);
			IBISMessage.getInstance().showError(getTable(), "Failed to read credential values. The credential was not saved.",
					e.getMessage());
			return Optional.empty();
		}
	}

	private AddCredentialDialog createAddCredentialDialog() {
		AddCredentialDialog dialog = new AddCredentialDialog(getTable());
		dialog.setLocationRelativeToOwner();
		return dialog;
	}

	protected abstract CredentialManagerTable getTable();
}
