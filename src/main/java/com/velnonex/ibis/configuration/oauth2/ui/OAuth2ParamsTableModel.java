/*
 * Holds OAuth2ParameterTableRow objects as two columns, parameter name then value, with localized
 * headers; reads and writes map column 0 to the row's name and column 1 to its value.
 */
package com.velnonex.ibis.configuration.oauth2.ui;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

public class OAuth2ParamsTableModel extends AbstractBaseTableModel<OAuth2ParameterTableRow> {

  public OAuth2ParamsTableModel() {
    super(new String[] { BasePanel.getLangString("Parameter"), BasePanel.getLangString("PropertyValue")});
  }

  @Override
  public Class<OAuth2ParameterTableRow> getRowClass() {
    return OAuth2ParameterTableRow.class;
  }

  @Override
  public Object getValueAt(OAuth2ParameterTableRow row, int columnIndex) {
    switch (columnIndex) {
      case 0:
        return row.getName();
      case 1:
        return row.getValue();
      default:
        // Any column past the second reads as an empty string.
        return "";
    }
  }

  @Override
  public void setValueAt(Object value, int rowIndex, int columnIndex) {
    OAuth2ParameterTableRow row = getRow(rowIndex);
    switch (columnIndex) {
        case 0:
            // The value is cast to String; edits to any other column are ignored.
            row.setName((String) value);
        break;
        case 1:
            row.setValue((String) value);
        break;
    default:
        break;
    }
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    // Every cell is editable at model level; OAuth2ParamsTable overrides isCellEditable to lock
    // the name of credential rows.
    return true;
  }
}
