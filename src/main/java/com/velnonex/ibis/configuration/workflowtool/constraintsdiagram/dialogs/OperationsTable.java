/*
 * A Swing table listing operations in one column. It offers only a delete action, which asks for
 * confirmation before removing the selected rows from its ObjectArrayTableModel.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.ObjectArrayTableModel;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Table of a class's operations with a single headerless column; each row is a one-element
 * array holding the UMLOperation, shown by its signature. Operations can be deleted here; there is
 * no editor for them, so no append or edit action is offered.
 */
public class OperationsTable extends BaseTable {

    private static final long serialVersionUID = 1L;

    public OperationsTable() {
        // The model gets one column titled by the localized string, though that title is not
        // displayed once the header is removed below.
        setModel(new ObjectArrayTableModel(BasePanel.getLangString("ConstraintsDiagram.class.dialog.table.operation.name")));
        // No header, since there is only the one operation column.
        setTableHeader(null);
    }

    @Override
    public AppendRowsAction getAppendRowAction() {
        // Returning null for append and for edit leaves deletion as the only row action this table
        // supplies.
        return null;
    }

    @Override
    public EditRowAction<?> getEditSelectedRowAction() {
        return null;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        // Each call returns a new action object, tied to this table through getTable.
        return new DeleteSelectedAction();
    }

    @Override
    public ObjectArrayTableModel getBaseTableModel() {
        return (ObjectArrayTableModel) getModel();
    }

    @Override
    public String getComponentName() {
        return "Operations";
    }

    private class DeleteSelectedAction extends DeleteRowsAction {

        @Override
        public void actionPerformed(final ActionEvent event) {
            final int[] rows = getSelectedRows();
            // With nothing selected, no dialog is shown and nothing changes.
            if (rows.length == 0) {
                return;
            }
            // The rows read before the dialog are deleted only on a yes answer; any other answer
            // leaves the model unchanged.
            if (IBISMessage.getInstance().showQuestion(OperationsTable.this,
                    getLangString("ConstraintsDiagram.class.dialog.popup.deleteoperations.question")) == JOptionPane.YES_OPTION) {
                getBaseTableModel().deleteRows(rows);
            }
        }

        @Override
        protected BaseTable getTable() {
            return OperationsTable.this;
        }
    }
}
