/*
 * Deletes the server copies of the EDI rules in the selected table rows. For each row it asks the
 * IBIS client to delete the row's rule name as an EDIRule object for the current user.
 */
package com.velnonex.ibis.configuration.admin.monitor.edi;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.utils.I_IBISClientInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeleteEDIRuleAction extends DeleteRowsAction {

    private static final String EDI_RULE_TYPE = "EDIRule";
    private final Logger logger = LoggerFactory.getLogger(DeleteEDIRuleAction.class);

    @Override
    protected void deleteRows(int[] idxs) {
        // Walks the selected view indices from last to first and converts each one to a model
        // index before reading the rule name. A failure on one row is logged at debug level, and
        // the loop goes on with the next row.
        for (int i = idxs.length - 1; i >= 0; i--) {
            int idx = idxs[i];
            try {
                I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
                String file = ((EDIRuleManagementTableRow)
                getTable().getBaseTableModel().getRow(getTable().convertRowIndexToModel(idx))).getRuleName();
                client.deleteObject(CurrentUser.getName(), file, EDI_RULE_TYPE);
            } catch (Exception e) {
                logger.debug("Failed to delete rule from server", e);
            }
        }
    }

}
