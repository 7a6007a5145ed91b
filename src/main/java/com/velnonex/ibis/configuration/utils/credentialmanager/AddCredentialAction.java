/*
 * Adds a credential: appendTableRow shows an AddCredentialDialog owned by the table and, unless it
 * was canceled, copies its values into a PasswordManagerData, sends that as XML to the server with
 * createObject, and only then appends a matching CredentialRow to the table. A failed server call
 * shows the error and reloads the whole table from the server. A failed read of the dialog values
 * shows the error and sends nothing. The concrete table comes from getTable, which
 * CredentialManagerTable supplies through an anonymous subclass.
 */
package com.velnonex.ibis.configuration.utils.credentialmanager;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AddCredentialAction extends AppendRowsAction {
    private final Logger logger = LoggerFactory.getLogger(AddCredentialAction.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void appendTableRow() {
        AddCredentialDialog dialog = createAddCredentialDialog();
        dialog.setVisible(true);
        // Canceling leaves both the server and the table unchanged.
        if (dialog.isCanceled()) {
            return;
        }
        addNewCredentialOnServer(dialog);
    }

    private void addNewCredentialOnServer(AddCredentialDialog dialog) {
        Optional<PasswordManagerData> credentialManagerData = buildCredentialManagerData(dialog);
        // An empty result means the dialog values could not be read. That failure is reported to
        // the user, so nothing is sent and no row appears.
        if (credentialManagerData.isEmpty()) {
            return;
        }
        try {
            I_IBISClientInterface client = IBISClient.getBlockingInstance();
            if (client != null) {
                // The first argument is the current user name, the second falls back to the
                // current user when the dialog's user name is blank, and the third joins the fixed
                // prefix "alias###" with the current client UID.
                client.createObject(CurrentUser.getName(), getUsername(dialog), "alias###" + CurrentUser.getClientUID(), credentialManagerData.get().toXMLString());
                // Reached only when createObject returned without an exception, so the new row
                // mirrors a stored credential; with a null client neither step runs.
                updateTable(dialog);
            }
        } catch (VelnonexException e) {
            logger.debug("Failed to add credentials on server side.", e);
            IBISMessage.getInstance().showError(getTable(), e);
            // Reloading replaces the table contents with the server's list, so the view matches
            // the server after the failed call.
            getTable().loadDataFromServer();
        }
    }

    /**
     * A blank dialog user name is replaced by the current user's name for the server call only;
     * the data object and the table row keep the dialog value as entered.
     */
    private String getUsername(AddCredentialDialog dialog) {
        if (StringUtil.isNotSet(dialog.getUserName())) {
            return CurrentUser.getName();
        }
        return dialog.getUserName();
    }

    private void updateTable(AddCredentialDialog dialog) {
        try {
            // Arguments follow the CredentialRow constructor order, where user name, password and
            // the two stores come before the expiry date; the row rejects an unset alias or type.
            CredentialRow row = new CredentialRow(
                dialog.getAliasName(), dialog.getTypeName(), dialog.getUserName(), dialog.getPassword(), dialog.getTrustStore(), dialog.getKeyStore(), dialog.getExpiryDate(), dialog.getDescription(),
                dialog.getTruststorePassword(), dialog.getTruststoreFile(),
            dialog.getKeystorePassword(), dialog.getKeystoreFile(),
            dialog.getCertificate(), dialog.getCertificateFile(), dialog.getKeyPair(), dialog.getKeyPairFile(),
            dialog.getKeyPairPassword(), dialog.getKeyPairAliasName(), dialog.getKeyPairAliasPassword(), dialog.getUpdatedBy(), dialog.getUpdatedOn()
            );
            getTable().getBaseTableModel().appendRow(row);
            // refresh fires a data-changed event so the view repaints with the appended row.
            getTable().refresh();
        } catch (IOException e) {
            logger.debug("Failed to update credentials manager table.", e);
            IBISMessage.getInstance().showError(getTable(),
                "Failed to update table. Please reopen Credential manager.", e.getMessage());
        }
    }

    /**
     * Each dialog getter may throw IOException; if any does, the error is shown and the empty
     * result tells addNewCredentialOnServer to stop.
     */
    private Optional<PasswordManagerData> buildCredentialManagerData(AddCredentialDialog dialog) {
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
           	data.setCertificate(dialog.getCertificate());
        	data.setCertificateFile(dialog.getCertificateFile());
        	data.setKeypair(dialog.getKeyPair());
        	data.setKeypairFile(dialog.getKeyPairFile());
        	data.setKeypairPassword(dialog.getKeyPairPassword());
        	data.setKeypairAliasName(dialog.getKeyPairAliasName());
        	data.setKeypairAliasPassword(dialog.getKeyPairAliasPassword());
        	data.setUpdatedBy(dialog.getUpdatedBy());
        	data.setUpdatedOn(dialog.getUpdatedOn());
            return Optional.of(data);
        } catch (IOException e) {
            logger.debug("Failed to build credentials manager data.", e);
            IBISMessage.getInstance().showError(getTable(),
                "Failed to read credential values. The credential was not saved.", e.getMessage());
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
