package com.velnonex.ibis.configuration.utils.credentialmanager;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import javax.swing.JOptionPane;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates entries in the given {@link CredentialRow}.
 */
public abstract class EditCredentialsAction extends EditRowAction<CredentialRow> {

	private final Logger logger = LoggerFactory.getLogger(EditCredentialsAction.class);

	@Override
	public void editRow(CredentialRow credentialRow) throws VelnonexException {
		// The confirmation is asked before the dialog opens. Declining skips the edit entirely.
		if (!validateAliasUsage()) {
			return;
		}
		EditCredentialManagerDialog dialog = createEditCredentialManagerDialog(credentialRow);
		// The result is read after setVisible(true) returns, which relies on the dialog blocking
		// until it is closed.
		dialog.setVisible(true);
		if (dialog.isCanceled()) {
			return;
		}
		// Data is built and sent only when the dialog was not cancelled.
		PasswordManagerData pwdManagerData = buildCredentialManagerData(dialog, credentialRow);
		updateCredentialOnServerSide(dialog, pwdManagerData);
	}

	/**
	 * Asks the user for confirmation of the edit.
	 *
	 * @return true if User confirmed edit.
	 */
	private boolean validateAliasUsage() {
		int result = IBISMessage.getInstance().showQuestion(BasePanel.getLangString("IBISAliasTable.Edit"));
		return result == JOptionPane.YES_OPTION;
	}

	/**
	 * Creates the edit dialog and prefills all attribute fields with the values of the according row to the given
	 * credential.
	 *
	 * @param credentialRow Row with credentials to fill into edit dialog.
	 * @return Prefilled edit dialog to edit the alias credentials.
	 */
	private EditCredentialManagerDialog createEditCredentialManagerDialog(CredentialRow credentialRow) {
		EditCredentialManagerDialog dialog = new EditCredentialManagerDialog(getTable());
		// The first matching kind wins. A row of none of these kinds gets a dialog with no
		// prefilled fields.
		if (credentialRow.isUsernamePassword()) {
			dialog.prepareUsernamePassword(credentialRow.getAlias(), credentialRow.getType(), credentialRow.getDescription(),
					credentialRow.getUsername(), credentialRow.getPassword());
		} else if (credentialRow.isTruststore()) {
			dialog.prepareTruststore(credentialRow.getAlias(), credentialRow.getType(), credentialRow.getDescription(),
					credentialRow.getExpiry());
		} else if (credentialRow.isKeystore()) {
			dialog.prepareKeystore(credentialRow.getAlias(), credentialRow.getType(), credentialRow.getDescription(),
					credentialRow.getExpiry());
		} else if (credentialRow.isCertificate()) {
			dialog.prepareCertificate(credentialRow.getAlias(), credentialRow.getType(), credentialRow.getDescription(),
					credentialRow.getExpiry());
		} else if (credentialRow.isKeyPair()) {
			dialog.prepareKeyPair(credentialRow.getAlias(), credentialRow.getType(), credentialRow.getDescription(),
					credentialRow.getExpiry());
		}
		dialog.setLocationRelativeToOwner();
		return dialog;
	}

	/**
	 * Sets all attributes to the PasswordManagerData of the fields in EditCredentialManagerDialog by the corresponding type.
	 *
	 * @param credentialRow Row with information which credential type to update.
	 * @param dialog Modal dialog which contains entered alias data.
	 * @return PasswordManagerData filled with received alias data.
	 */
	private PasswordManagerData buildCredentialManagerData(EditCredentialManagerDialog dialog, CredentialRow credentialRow) {
		//put all data into object for mapping in xml later
		PasswordManagerData passwordManagerData = new PasswordManagerData();
		// Type, alias and description are taken from the dialog for every kind. The fields of
		// other kinds stay unset on the data object.
		passwordManagerData.setType(dialog.getTypeName());
		passwordManagerData.setAlias(dialog.getAliasName());
		passwordManagerData.setDescription(dialog.getDesc());
		if (credentialRow.isUsernamePassword()) {
			passwordManagerData.setUserName(dialog.getUserName());
			passwordManagerData.setPassword(dialog.getPassword());
		} else if (credentialRow.isTruststore()) {
			passwordManagerData.setTrustStore(dialog.getTrustStore());
			passwordManagerData.setExpiryDate(dialog.getExpiryDate());
			passwordManagerData.setTruststorePassword(dialog.getTruststorePassword());
			passwordManagerData.setTruststoreFile(dialog.getTruststoreFile());
		} else if (credentialRow.isKeystore()) {
			passwordManagerData.setKeystore(dialog.getKeyStore());
			passwordManagerData.setExpiryDate(dialog.getExpiryDate());
			passwordManagerData.setKeystorePassword(dialog.getKeystorePassword());
			passwordManagerData.setKeystoreFile(dialog.getKeystoreFile());
		} else if (credentialRow.isCertificate()) {
			passwordManagerData.setCertificate(dialog.getCertificate());
			passwordManagerData.setExpiryDate(dialog.getExpiryDate());
			passwordManagerData.setCertificateFile(dialog.getCertificateFile());
		} else if (credentialRow.isKeyPair()) {
			passwordManagerData.setKeypair(dialog.getKeyPair());
			passwordManagerData.setExpiryDate(dialog.getExpiryDate());
			passwordManagerData.setKeypairFile(dialog.getKeyPairFile());
			passwordManagerData.setKeypairPassword(dialog.getKeyPairPassword());
			passwordManagerData.setKeypairAliasName(dialog.getKeyPairAliasName());
			passwordManagerData.setKeypairAliasPassword(dialog.getKeyPairAliasPassword());
		}
		passwordManagerData.setUpdatedBy(dialog.getUpdatedBy());
		passwordManagerData.setUpdatedOn(dialog.getUpdatedOn());
		// This is called only after every setter above, so it sees the final values.
		passwordManagerData.setAttributes();
		return passwordManagerData;
	}

	/**
	 * Update modified credential data on server. On failure the table is reloaded from the server.
	 *
	 * @param dialog          The one that has been used to get the edit dialog data
	 * @param passwordManagerData A data class for better mapping from/to XML
	 */
	private void updateCredentialOnServerSide(EditCredentialManagerDialog dialog, PasswordManagerData passwordManagerData) {
		I_IBISClientInterface client = IBISClient.getBlockingInstance();
		// Without a client, nothing is sent and the table stays unchanged.
		if (client == null) {
			return;
		}
		try {
			// The object is tagged as "alias###" plus the client UID, the same format the delete
			// action uses.
			client.modifyObject(CurrentUser.getName(), "", "alias###" + CurrentUser.getClientUID(),
					"", passwordManagerData.toXMLString());
			// The table is changed locally only after the server call succeeds.
			updateTable(dialog, passwordManagerData);
		} catch (VelnonexException e) {
			// The failure is logged and shown to the user. Reloading from the server keeps unsaved
			// values out of the table.
			logger.debug("Failed to update credential on server side.", e);
			IBISMessage.getInstance().showError(getTable(), e);
			((CredentialManagerTable) getTable()).loadDataFromServer();
		}
	}

	/**
	 * Updates the CredentialManagerTable to reflect the changes made to the edited credential.
	 *
	 * @param dialog          The one that has been used to get the entered alias data.
	 * @param passwordManagerData Updated PasswordManagerData for the CredentialRow of which the values have been changed.
	 */
	private void updateTable(EditCredentialManagerDialog dialog, PasswordManagerData passwordManagerData) {
		// the selected row is a view index; the model expects a model index
		int selectedViewRow = getTable().getSelectedRow();
		// A negative value, meaning no selection, is passed to updateRow unchanged. Only a real
		// view index is converted to a model index.
		int selectedRow = selectedViewRow < 0 ? selectedViewRow : getTable().convertRowIndexToModel(selectedViewRow);
		// Every dialog getter is used whatever the kind. Alias and type come from the data object
		// that was sent to the server.
		CredentialRow updatedRowData = new CredentialRow(passwordManagerData.getAlias(), passwordManagerData.getType(),
				dialog.getUserName(), dialog.getPassword(), dialog.getTrustStore(), dialog.getKeyStore(),
				dialog.getExpiryDate(), dialog.getDesc(),
				dialog.getTruststorePassword(), dialog.getTruststoreFile(),
				dialog.getKeystorePassword(), dialog.getKeystoreFile(),
				dialog.getCertificate(), dialog.getCertificateFile(),
				dialog.getKeyPair(), dialog.getKeyPairFile(), dialog.getKeyPairPassword(),
				dialog.getKeyPairAliasName(), dialog.getKeyPairAliasPassword(),
				dialog.getUpdatedBy(), dialog.getUpdatedOn());
		CredentialManagerTableModel credTableModel = (CredentialManagerTableModel) getTable().getBaseTableModel();
		credTableModel.updateRow(updatedRowData, selectedRow); //loadDataFromServer() would reflect changes in the CM table.
	}

	@Override
	public abstract BaseTable getTable();
}
