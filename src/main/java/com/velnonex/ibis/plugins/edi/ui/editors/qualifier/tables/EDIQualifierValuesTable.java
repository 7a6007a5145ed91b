/*
 * Shows the code values of one qualifier in an editable three-column table backed by
 * EDIQualifierValuesTableModel, with lazily created append and delete actions and no edit action.
 * Values go in through setQualifierValues, which replaces every row, and come out through
 * getQualifierValues, which drops rows whose code is not set. The code column uses an editor that
 * rejects a code matching, ignoring case, the code of any row other than the selected one, and
 * shows an error message when it does.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.qualifier.tables;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.editor.TextFieldCellEditor;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.edi.ui.editors.qualifier.model.EDIQualifierValue;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class EDIQualifierValuesTable extends BaseTable {

  // - Actions
  // Append row
  class AppendQualifierAction extends AppendRowsAction {

    @Override
    public void appendTableRow() {
      // A new row starts with empty code and description and an unset restriction flag.
      EDIQualifierValue newRow = new EDIQualifierValue();
      ((EDIQualifierValuesTableModel)getBaseTableModel()).appendRow(newRow);
    }
  }
  // Delete row
  class DeleteQualifierValueAction extends DeleteRowsAction {

    @Override
    protected BaseTable getTable() {
      // Points the inherited delete logic at the enclosing table instance.
      return EDIQualifierValuesTable.this;
    }
    
  }
  // - Fields
  private AppendQualifierAction fAppendQualifierAction;
  private DeleteQualifierValueAction fDeleteQualifierValueAction;
  
  // - Constructors
  public EDIQualifierValuesTable() {
    super(false, true);
    setBaseTableModel(new EDIQualifierValuesTableModel());
    // Resizes
    getColumnModel().getColumn(EDIQualifierValuesTableModel.COLUMN_RESTRICTION).setMinWidth(25);
    getColumnModel().getColumn(EDIQualifierValuesTableModel.COLUMN_RESTRICTION).setMaxWidth(25);
    getColumnModel().getColumn(EDIQualifierValuesTableModel.COLUMN_CODE).setPreferredWidth(75);
    // - Set Cell editor
    getColumnModel().getColumn(EDIQualifierValuesTableModel.COLUMN_CODE).setCellEditor(new CheckForDoubleValuesEditor());
  }


  // - Needs for actions
  @Override
  public AppendRowsAction getAppendRowAction() {
    // Created on first request and reused afterwards, so every caller gets the same action
    // instance.
    if (fAppendQualifierAction == null) {
      fAppendQualifierAction = new AppendQualifierAction();
    }
    return fAppendQualifierAction;
  }
  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction() {
    if (fDeleteQualifierValueAction == null) {
      fDeleteQualifierValueAction = new DeleteQualifierValueAction();
    }
    return fDeleteQualifierValueAction;
  }
  @Override
  public EditRowAction<?> getEditSelectedRowAction() {
    // Returning null offers no row-edit action; cells are edited in place instead.
    return null;
  }
  
  
  
  // - Public members
  public void setQualifierValues(List<EDIQualifierValue> qualifierValues) {
    // Removes the existing rows first, so the call replaces the table contents rather than adding
    // to them.
    getBaseTableModel().deleteAllRows();
    ((EDIQualifierValuesTableModel)getBaseTableModel()).appendRows(qualifierValues);
  }
  
  public List<EDIQualifierValue> getQualifierValues() {
    // Builds a new list on each call; rows whose code is not set are left out.
    List<EDIQualifierValue> valueList = new ArrayList<>();
    List<EDIQualifierValue> rows = ((EDIQualifierValuesTableModel)getBaseTableModel()).getRows();
    for (EDIQualifierValue row : rows) {
      if (StringUtil.isSet(row.getCode())) {
        valueList.add(row);
      }
    }
    return valueList;
  }
  
  // - Cell editor which check that the code value is unique
  class CheckForDoubleValuesEditor extends TextFieldCellEditor {
    @Override
    public boolean isValid(String value) {
      
      // The base validity check runs first, and uniqueness is only checked for values it accepts.
      if (super.isValid(value)) {
        return isUniqueValue(value);
      }
      return false;
    }

    private boolean isUniqueValue(String value) {
      // The selected row is the one being edited, so its own old code is skipped and re-entering
      // an unchanged code passes. Example: rows "A" and "B" with row 1 being edited; typing "a"
      // fails against row 0, while typing "b" passes.
      int skipRow = getSelectedRow();
      for (int i = 0; i < getRowCount(); i++) {
        if (i != skipRow) {
          String code = (String) getBaseTableModel().getValueAt(i, EDIQualifierValuesTableModel.COLUMN_CODE);
          // Rows without a set code never clash, and the comparison ignores case.
          if (StringUtil.isSet(code) && code.equalsIgnoreCase(value)) {
            // Stops at the first clash, so the message names the rejected value once.
            IBISMessage.getInstance().showError(EDIQualifierValuesTable.this, "The value [" + value + "] is already used!");
            return false;
          }
        }
      }
      return true;
    }
  }
}
