/*
 * Edits one credential row of a table: it asks the user to confirm, opens a dialog prefilled from
 * the row, and on confirmation builds a PasswordManagerData from the dialog, sends its XML form to
 * the server and then replaces the selected table row. The row's kind (username and password,
 * truststore or keystore) decides which fields are prefilled and which are sent. A failed server
 * call is reported to the user and the table is reloaded from the server.
 */
package com.velnonex.ibis.configuration.utils.options.credentialmanager;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * Subclasses supply the table through getTable. The code here casts that table to
 * CredentialManagerTable and its model to CredentialManagerTableModel, so the table given must be
 * of those kinds.
 */
public abstract class EditCredentialsAction extends EditRowAction<CredentialRow> {

    private static final IBISTracer TRACER = IBISTracer.getTracer(EditCredentialsAction.class);

    @Override
    public void editRow(CredentialRow credentialRow) throws VelnonexException {
        // A non-confirming answer ends the edit before any dialog opens.
        if (!validateAliasUsage()) {
            return;
        }

        EditCredentialManagerDialog dialog = createEditCredentialManagerDialog(credentialRow);
        dialog.setVisible(true);

        // Canceling leaves both the server and the table untouched.
        if (dialog.isCanceled()) {
            return;
        }

        // The fields copied are chosen by the kind of the original row, not by anything picked in
        // the dialog.
        PasswordManagerData pwdManagerData = buildCredentialManagerData(dialog, credentialRow);

        updateCredentialOnServerSide(dialog, pwdManagerData);
    }

    private boolean validateAliasUsage() {
        int result = IBISMessage.getInstance().showQuestion(
                BasePanel.getLangString("IBISAliasTable.Edit"));
        // 0 is the confirming answer of the question dialog
        return result == 0;
    }

    /**
     * Only the prepare method for the row's kind is called, so a row that is none of the three
     * kinds gets a dialog with no prepare call. The dialog is built with the table and positioned
     * relative to its owner before it is returned, still hidden.
     */
    private EditCredentialManagerDialog createEditCredentialManagerDialog(CredentialRow credentialRow) {
        EditCredentialManagerDialog dialog = new EditCredentialManagerDialog(getTable());

        if (credentialRow.isUsernamePassword()) {
            dialog.prepareUsernamePassword(credentialRow.getAlias(), credentialRow.getType(),
                    credentialRow.getDescription(), credentialRow.getUsername(),
                    credentialRow.getPassword());
        } else if (credentialRow.isTruststore()) {
            dialog.prepareTruststore(credentialRow.getAlias(), credentialRow.getType(),
                    credentialRow.getDescription(), credentialRow.getExpiry());
        } else if (credentialRow.isKeystore()) {
            dialog.prepareKeystore(credentialRow.getAlias(), credentialRow.getType(),
                    credentialRow.getDescription(), credentialRow.getExpiry());
        }

        dialog.setLocationRelativeToOwner();

        return dialog;
    }

    /**
     * Type, alias and description are always taken from the dialog. The other fields depend on the
     * row's kind, so a truststore row, for example, sends no username or keystore values.
     */
    private PasswordManagerData buildCredentialManagerData(EditCredentialManagerDialog dialog,
                                                           CredentialRow credentialRow) {
        PasswordManagerData passwordManagerData = new PasswordManagerData();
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
        }

        // Runs last, once every field that applies to the row's kind has been set.
        passwordManagerData.setAttributes();
        return passwordManagerData;
    }

    private void updateCredentialOnServerSide(EditCredentialManagerDialog dialog, PasswordManagerData pwdManagerData) {
        // With no client available the method returns silently: nothing is sent, nothing is shown,
        // and the table is not changed.
        I_IBISClientInterface client = IBISClient.getBlockingInstance();
        if (client == null) {
            return;
        }

        try {
            // The third identifier is a literal prefix followed by the current user's client UID.
            // The table is updated only if this call returns without throwing, so an edit the
            // server rejected is not written into the table.
            client.modifyObject(CurrentUser.getName(), "", "alias###" + CurrentUser.getClientUID(), "", pwdManagerData.toXMLString());
            updateTable(dialog, pwdManagerData);
        } catch (VelnonexException e) {
            // The failure is traced and shown to the user. Reloading from the server brings the
            // table back to the server's state. The cast requires the table to be a
            // CredentialManagerTable.
            TRACER.debug("Failed to update credential on server side.", e);
            IBISMessage.getInstance().showError(getTable(), e);
            ((CredentialManagerTable) getTable()).loadDataFromServer();
        }

    }

    /**
     * Builds a new row and puts it in place of the table's currently selected row, so the
     * selection must still point at the edited row when the server call returns. Alias and type
     * come from the data sent to the server. All other values are read from the dialog, including
     * fields of kinds other than the one that was sent.
     */
    private void updateTable(EditCredentialManagerDialog dialog, PasswordManagerData pwdManagerData) {
        int selectedRow = getTable().getSelectedRow();

        CredentialRow updatedRowData = new CredentialRow(
                pwdManagerData.getAlias(),
                pwdManagerData.getType(),
                dialog.getUserName(),
                dialog.getPassword(),
                dialog.getTrustStore(),
                dialog.getKeyStore(),
                dialog.getExpiryDate(),
                dialog.getDesc(),
                dialog.getTruststorePassword(),
                dialog.getTruststoreFile(),
                dialog.getKeystorePassword(),
                dialog.getKeystoreFile()
        );

        CredentialManagerTableModel credTableModel = (CredentialManagerTableModel) getTable().getBaseTableModel();
        credTableModel.updateRow(updatedRowData, selectedRow);
    }

    /**
     * Redeclared abstract here so that each subclass names the table being edited.
     */
    @Override
    public abstract BaseTable getTable();

}
