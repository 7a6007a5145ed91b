/*
 * Single-selection table of LDAP users to import, backed by an LDAPUserImportTableModel whose
 * columns depend on the server DN attribute name. For each cell the table asks the model which
 * column it is and hands out a matching editor or renderer: password fields for the two password
 * columns, combo boxes for user group, user role and process role, and the base class defaults
 * elsewhere. No append, edit or delete row actions are supplied.
 */
package com.velnonex.ibis.configuration.user.wizards.tables;

import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.PasswordCellEditor;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.renderer.PasswordCellRenderer;
import com.velnonex.ibis.utils.VelnonexException;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class LDAPUserImportTable extends BaseTable {
    public LDAPUserImportTable(String serverDNAttributeName){
        super(false, false);
        setSingleSelection();
        setBaseTableModel(new LDAPUserImportTableModel(serverDNAttributeName));
    }

    @Override
    public AppendRowsAction getAppendRowAction() {
        return null;
    }

    @Override
    public EditRowAction<?> getEditSelectedRowAction() {
        return null;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        return null;
    }

    @Override
    public TableCellEditor getCellEditor(int rowIndex, int columnIndex) {
        // Each call builds a new editor, so the combo box lists are reloaded every time editing
        // starts.
        final LDAPUserImportTableModel model = (LDAPUserImportTableModel) getBaseTableModel();
        if (model.isPasswordColumn(columnIndex) || model.isRetryPasswordColumn(columnIndex)) {
            return new PasswordCellEditor(new IBISJPasswordField());
        }
        if (model.isUserGroupColumn(columnIndex)) {
            return new LDAPUserImportUserGroupEditor();
        }
        if (model.isUserRoleColumn(columnIndex)) {
            return new LDAPUserImportUseRoleEditor();
        }
        if (model.isProcessRoleColumn(columnIndex)) {
            try {
                return new LDAPUserImportProcessRoleEditor();
            } catch (final VelnonexException e) {
                IBISMessage.getInstance().showErrorByKey("MissingPortalConfig", e);
            }
        }
        return super.getCellEditor(rowIndex, columnIndex);
    }

    @Override
    public TableCellRenderer getCellRenderer(int rowIndex, int columnIndex) {
        final LDAPUserImportTableModel model = (LDAPUserImportTableModel) getBaseTableModel();
        // Both password columns share PasswordCellRenderer; every other column uses the base
        // renderer.
        if (model.isPasswordColumn(columnIndex) || model.isRetryPasswordColumn(columnIndex)) {
            return new PasswordCellRenderer();
        } else {
            return super.getCellRenderer(rowIndex, columnIndex);
        }
    }
}
