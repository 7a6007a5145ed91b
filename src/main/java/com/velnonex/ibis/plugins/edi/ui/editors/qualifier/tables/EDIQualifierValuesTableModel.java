/*
 * Maps EDIQualifierValue rows onto three columns (restriction flag, code and description) for the
 * qualifier values table, reading and writing each cell through the row's getters and setters.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.qualifier.tables;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.plugins.edi.ui.editors.qualifier.model.EDIQualifierValue;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;

public class EDIQualifierValuesTableModel extends AbstractBaseTableModel<EDIQualifierValue> {
  
  // - Fields
  public static final int COLUMN_RESTRICTION = 0;
  public static final int COLUMN_CODE = 1;
  public static final int COLUMN_DESCRIPTION = 2;
  
  
  // - Constructors
  public EDIQualifierValuesTableModel() {
    // The restriction column has an empty header; the other two headers come from language
    // strings.
    super(new String[] {"",
        EDIUIUtil.getLangString("EDIAdapter.QualifierDialog.Qualifier.Code"),  
        EDIUIUtil.getLangString("EDIAdapter.QualifierDialog.Qualifier.Description")
    });
  }


  // - Public members
  @Override
  public Class<EDIQualifierValue> getRowClass() {
    return EDIQualifierValue.class;
  }

  
  // - Renders
  @Override
  public Class<?> getColumnClass(int columnIndex) {
    switch (columnIndex) {
      case COLUMN_RESTRICTION:
        // Declaring Boolean lets the table render and edit this column as a check box.
        return Boolean.class;
      default:
         return super.getColumnClass(columnIndex);
    }
  }


  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    // Every cell in every row is editable, including the restriction flag.
    return true;
  }
  
  @Override
  public Object getValueAt(EDIQualifierValue row, int columnIndex) {
    switch (columnIndex) {
      case COLUMN_RESTRICTION:
        return row.isRestricted();
      case COLUMN_CODE:
        return row.getCode();
      case COLUMN_DESCRIPTION:
        return row.getDescription();
    }
    // Any column index outside the three yields an empty string.
    return "";
  }

  @Override
  public void setValueAt(Object value, EDIQualifierValue row, int columnIndex) {
    switch (columnIndex) {
      case COLUMN_RESTRICTION:
        // The casts expect a Boolean for the flag and Strings for the text columns; a null Boolean
        // fails when it is unboxed.
        row.setRestricted((Boolean)value);
        break;
      case COLUMN_CODE:
        row.setCode((String)value);
        break;
      case COLUMN_DESCRIPTION:
        row.setDescription((String)value);
        break;
    }
  }

  
}
