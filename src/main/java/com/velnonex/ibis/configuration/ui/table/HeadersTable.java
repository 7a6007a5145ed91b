/*
 * Edits rows of header name, value and routing key, and converts them to and from a flat property
 * map. setData reads keys header.N.name, header.N.value and header.N.key, counting N up from 1,
 * into HeadersTableModel rows. getData writes the rows back with fresh numbering from 1. The
 * append action adds an empty row and opens its name cell for editing. The delete action is bound
 * to this table, and there is no edit action.
 */
package com.velnonex.ibis.configuration.ui.table;

import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeadersTable extends BaseTable {

  /**
   * Both actions are built once in the constructor and returned by the getters below.
   */
  private final DeleteRowsAction deleteAction;
  private final AppendRowsAction addAction;

  protected HeadersTable(boolean rowMovementEnabled, boolean copyPasteEnabled, String addActionTitle, String deleteActionTitle) {
    super(rowMovementEnabled, copyPasteEnabled);
    // The model is set before the actions are built. Append and the data methods cast the base
    // model to HeadersTableModel, so replacing the model with another type breaks them.
    this.setModel(new HeadersTableModel());

    this.deleteAction = new DeleteRowsAction(deleteActionTitle) {
      @Override
      protected BaseTable getTable() {
        return HeadersTable.this;
      }
    };

    this.addAction = new AppendRowsAction(addActionTitle) {
      @Override
      public void appendTableRow() {
        HeadersTableModel tableModel = (HeadersTableModel) HeadersTable.this.getBaseTableModel();
        // Row count taken before appending equals the new row's index. With 2 rows, the new row is
        // index 2, which is then selected and opened for editing in the name column.
        int rowCount = tableModel.getRowCount();
        tableModel.appendRow(new HeadersTableModel.HeadersPair("", "", ""));
        HeadersTable.this.changeSelection(rowCount, 0, false, false);
        HeadersTable.this.editCellAt(rowCount, 0);
      }
    };
  }

  @Override
  public AppendRowsAction getAppendRowAction() {
    return this.addAction;
  }

  @Override
  public EditRowAction<?> getEditSelectedRowAction() {
    return null;
  }

  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction() {
    return this.deleteAction;
  }


  /**
   * @param properties to get the headers from
   *        <p>
   *        Header properties are given in a numbered sequence,
   *        i.e. header.1.name=abcd, header.1.value=34, header.1.key=xyz, header.2.name=cdef, header.2.value=42
   */
  public void setData(Map<String, IBISProperty> properties) {
    HeadersTableModel tableModel = (HeadersTableModel) this.getBaseTableModel();
    // Existing rows are cleared first, so loaded data replaces the table rather than merging into
    // it.
    tableModel.deleteAllRows();

    int counter = 1;
    Object name = properties.get(getHeaderNameProperty(counter));
    // Reading stops at the first number whose name entry is missing or not set. With header.1 and
    // header.3 but no header.2, only header.1 is loaded.
    while (name != null && StringUtil.isSet(name.toString())) {
      IBISProperty propertyValue = properties.get(getHeaderNameProperty(counter));
      String headerName = propertyValue != null ? propertyValue.getStringValue() : name.toString();
      propertyValue = properties.get(getHeaderValueProperty(counter));
      // A missing value becomes "" and a missing key stays "", so every row holds all three
      // fields.
      Object headerValue = propertyValue != null ? propertyValue.getValue() : "";
      String routingKey = "";
      propertyValue = properties.get(getRoutingKeyProperty(counter));
      if (propertyValue != null) {
        routingKey = propertyValue.getStringValue();
      }
      tableModel.appendRow(new HeadersTableModel.HeadersPair(headerName, headerValue, routingKey));
      counter++;
      name = properties.get(getHeaderNameProperty(counter));
    }
  }

  /**
   * @return the table data as a Map containing header properties.
   *         <p>
   *         The properties are ordered in numbered sequence,
   *         i.e. header.1.name=abcd, header.1.value=34, header.1.key=xyz, header.2.name=cdef, header.2.value=42
   */
  public Map<String, IBISProperty> getData() {
    // A fresh, unordered HashMap is built on every call; the numbering lives in the keys.
    Map<String, IBISProperty> properties = new HashMap<String, IBISProperty>();
    HeadersTableModel tableModel = (HeadersTableModel) this.getBaseTableModel();
    List<HeadersTableModel.HeadersPair> rows = tableModel.getRows();
    int counter = 1;
    for (HeadersTableModel.HeadersPair pair : rows) {
      String name = pair.getName();
      // Rows without a name are skipped and the counter advances only for kept rows, so the
      // numbers have no gaps. Rows "a", "" and "b" become header.1 and header.2.
      if (StringUtil.isSet(name)) {
        properties.put(getHeaderNameProperty(counter), new StringProperty(getHeaderNameProperty(counter), name));
        String key = getHeaderValueProperty(counter);
        IBISProperty value;
        // Integer values stay numeric as IntegerProperty. Any other value is stored through
        // String.valueOf, so a null value becomes the string "null".
        if (pair.getValue() instanceof Integer) {
          value = new IntegerProperty(key, (Integer) pair.getValue());
        } else {
          value = new StringProperty(key, String.valueOf(pair.getValue()));
        }
        properties.put(key, value);
        properties.put(getRoutingKeyProperty(counter), new StringProperty(getRoutingKeyProperty(counter), pair.getKey()));
        counter++;
      }
    }

    return properties;
  }

  /**
   * Builds the numbered key; counter 2 gives header.2.name. The two builders below differ only in
   * suffix.
   */
  private String getHeaderNameProperty(int counter) {
    return new StringBuilder().append("header.").append(counter).append(".name").toString();
  }

  private String getHeaderValueProperty(int counter) {
    return new StringBuilder().append("header.").append(counter).append(".value").toString();
  }

  private String getRoutingKeyProperty(int counter) {
    return new StringBuilder().append("header.").append(counter).append(".key").toString();
  }

}
