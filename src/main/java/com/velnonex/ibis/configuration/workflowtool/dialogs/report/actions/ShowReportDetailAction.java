/*
 * Opens a message dialog for one report result row. The result type picks error, warning or
 * information display, and a stored exception is attached when there is one. The dialog is
 * parented to the table that a subclass returns from getTable.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.report.actions;

import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;

import javax.swing.ImageIcon;

public abstract class ShowReportDetailAction extends EditRowAction<WizardProtocolResult> {

    private static final ImageIcon ICON = ImageServer.getInstance().getImageIcon(
            "14x14/colored/repository_resource_rule_14.png");

    public ShowReportDetailAction() {
        super(BasePanel.getLangString("ReportDetailsTable.View.Details"), ICON);
    }

    /**
     * An error with an exception shows its stack trace under the description. A warning with an
     * exception shows only the exception and drops the description. Any type other than 1, 2 or 3
     * opens nothing.
     */
    @Override
    public void editRow(final WizardProtocolResult rowToEdit) throws VelnonexException {
        // result types: 1 = error, 2 = warning, 3 = information
        switch (rowToEdit.getResultType()) {
        case WizardProtocolResult.RESULT_TYPE_ERROR:
            if (rowToEdit.getException() == null) {
                IBISMessage.getInstance().showError(getTable(), rowToEdit.getDescription());
            } else {
                IBISMessage.getInstance()
                        .showErrorStackTrace(getTable(), rowToEdit.getDescription(), rowToEdit.getException());
            }
            break;
        case 2:
            if (rowToEdit.getException() == null) {
                IBISMessage.getInstance().showWarning(getTable(), rowToEdit.getDescription());
            } else {
                IBISMessage.getInstance().showWarning(getTable(), rowToEdit.getException());
            }
            break;
        case 3:
            IBISMessage.getInstance().showInformation(getTable(), rowToEdit.getDescription());
            break;
        default:
            break;
        }
    }

}
