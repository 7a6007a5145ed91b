/*
 * Shows the OAuth2 parameters as an editable two-column table of name and value rows backed by
 * OAuth2ParamsTableModel. Rows whose name isCredential accepts get a password editor and renderer
 * in the value column and a name that cannot be edited; all other cells stay editable. The append
 * and delete actions are created on first request and reused afterwards.
 */
package com.velnonex.ibis.configuration.oauth2.ui;

import com.velnonex.ibis.configuration.oauth2.OAuth2ConfigurationModel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.PasswordCellEditor;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.renderer.PasswordCellRenderer;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class OAuth2ParamsTable extends BaseTable {

    private AppendRowsAction appendRowsAction;
    private DeleteRowsAction deleteRowsAction;

    public OAuth2ParamsTable() {
      // Installs its own row model, which every override below casts getBaseTableModel back to.
      super(false, false);
      setModel(new OAuth2ParamsTableModel());
    }

    @Override
    public AppendRowsAction getAppendRowAction() {
        // Built lazily and cached; each append adds a row with an empty name and value.
        if (this.appendRowsAction == null) {
          this.appendRowsAction = new AppendRowsAction() {
                @Override
                public void appendTableRow() {
                    ((OAuth2ParamsTableModel) OAuth2ParamsTable.this.getBaseTableModel()).appendRow(new OAuth2ParameterTableRow("",""));
                }
            };
        }
        return this.appendRowsAction;
    }

    @Override
    public EditRowAction<OAuth2ParameterTableRow> getEditSelectedRowAction() {
        return null;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
      if (deleteRowsAction == null) {
          deleteRowsAction = new DeleteRowsAction() {
              @Override
              protected BaseTable getTable() {
                  return OAuth2ParamsTable.this;
              }
          };
      }
      return this.deleteRowsAction;
    }

    @Override
    public TableCellEditor getCellEditor(int rowIndex, int columnIndex) {
        OAuth2ParamsTableModel model = (OAuth2ParamsTableModel) getBaseTableModel();
        if (columnIndex == 1 && OAuth2ConfigurationModel.isCredential(model.getRow(rowIndex).getName()) ) {
            return new PasswordCellEditor(new IBISJPasswordField(model.getRow(rowIndex).getValue().toString()));
        }
        return super.getCellEditor(rowIndex, columnIndex);
    }

    @Override
    public TableCellRenderer getCellRenderer(int rowIndex, int columnIndex) {
        OAuth2ParamsTableModel model = (OAuth2ParamsTableModel) getBaseTableModel();
        if (columnIndex == 1 && OAuth2ConfigurationModel.isCredential(model.getRow(rowIndex).getName())) {
            return new PasswordCellRenderer();
        }
        return super.getCellRenderer(rowIndex, columnIndex);
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
        // Clears any tooltip the renderer set, so no cell shows its contents as a tooltip.
        Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
        if (c instanceof JComponent) {
            JComponent jc = (JComponent) c;
            jc.setToolTipText("");
        }
        return c;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        OAuth2ParamsTableModel model = (OAuth2ParamsTableModel) getBaseTableModel();
        // The name of a credential row such as client_id is read-only, so the row keeps being
        // saved as a credential; its value cell and every other cell stay editable.
        if (columnIndex == 0 && OAuth2ConfigurationModel.isCredential(model.getRow(rowIndex).getName())) {
            return false;
        }
        return true;
    }
}
