/*
 * Deletes the selected credentials on the server after the user confirms. deleteRows asks the
 * question, maps the selected view rows to their aliases, joins them into one space-separated
 * string and sends a single delete request; a server error is shown as a localized message and
 * rethrown to the caller, which perform absorbs. Subclasses supply the table through getTable.
 */
package com.velnonex.ibis.configuration.utils.options.credentialmanager;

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

import org.apache.commons.lang3.StringUtils;

public abstract class DeleteCredentialsAction extends DeleteRowsAction {

    private static final String SET_SEPARATOR = " ";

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
        // Only answer 0 from the question dialog proceeds; any other answer returns without
        // contacting the server.
        if (!validateAliasUsage()) {
            return;
        }

        try {
            I_IBISClientInterface client = IBISClient.getBlockingInstance();
            // With no client instance, nothing is sent and no error is raised.
            if (client != null) {
                client.deleteObject(CurrentUser.getName(), serializeStringSet(getSelectedAliases(index)), "alias###" + CurrentUser.getClientUID());
            }
        } catch (VelnonexException e) {
            // The server error is decoded into key and parameters so a localized message can be
            // shown. It is rethrown so that the rows are not removed from the table.
            VelnonexException parsed = e.getExceptionFromEncodedMessage();
            String message = getLangString("DeletingAliasFailed") + "\n" + IBISUtilsHandler.getErrorLangString(parsed.getErrorKey(), parsed.getParams());
            IBISMessage.getInstance().showError(getTable(), message);
            throw e;
        }
    }

    private Set<String> getSelectedAliases(int[] index) {
        Set<String> aliases = new HashSet<>();
        for (int rowIndex : index) {
            // View indices are converted to model indices so the right rows are read when the
            // table is sorted or filtered; the set drops duplicate aliases.
            CredentialRow rowValue = ((CredentialManagerTableModel) getTable().getBaseTableModel()).getRow(getTable().convertRowIndexToModel(rowIndex));
            aliases.add(rowValue.getAlias());
        }
        return aliases;
    }

    private String serializeStringSet(Set<String> aliasNames) {
        // Set order is unspecified, so aliases a and b may be sent as "a b" or "b a".
        return StringUtils.join(aliasNames, SET_SEPARATOR);
    }

    private boolean validateAliasUsage() {
        int result = IBISMessage.getInstance().showQuestion(BasePanel.getLangString("IBISAliasTable.Delete"));
        return result == 0;
    }

    @Override
    protected abstract CredentialManagerTable getTable();
}
