/*
 * A three-column table model whose rows are HeadersPair objects, mapping column indexes to the
 * name, value and routing key fields. Every cell is editable. HeadersPair stores an unset name or
 * key as an empty string, while the value may be any object.
 */
package com.velnonex.ibis.configuration.ui.table;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;

import java.io.Serializable;

public class HeadersTableModel extends AbstractBaseTableModel<HeadersTableModel.HeadersPair> {

  /**
   * Column order must match the three header labels passed to the constructor.
   */
  private static final int COLUMN_HEADER_NAME = 0;
  private static final int COLUMN_HEADER_VALUE = 1;
  private static final int COLUMN_KEY = 2;

  public HeadersTableModel() {
    super(new String[]{
        BasePanel.getLangString("RabbitMQHeadersName"),
        BasePanel.getLangString("RabbitMQHeadersValue"),
        BasePanel.getLangString("RabbitMQHeadersRoutingKey")});
  }

  @Override
  public Class<HeadersPair> getRowClass() {
    return HeadersPair.class;
  }

  @Override
  public Object getValueAt(HeadersPair row, int columnIndex) {
    switch (columnIndex) {
      case COLUMN_HEADER_NAME:
        return row.getName();
      case COLUMN_HEADER_VALUE:
        return row.getValue();
      case COLUMN_KEY:
        return row.getKey();
    }

    // A column index outside 0 to 2 returns the whole row object.
    return row;
  }

  @Override
  public void setValueAt(Object value, int rowIndex, int columnIndex) {
    HeadersPair row = getRow(rowIndex);
    switch (columnIndex) {
      case COLUMN_HEADER_NAME:
        row.setName((String) value);
        break;
      case COLUMN_HEADER_VALUE:
        row.setValue(value);
        break;
      case COLUMN_KEY:
        // The key is trimmed when edited here, but not when it arrives through the HeadersPair
        // constructor or setKey.
        row.setKey(((String) value).trim());
        break;
    }
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return true;
  }

  /**
   * value is transient, so a serialized pair loses its value and reads back with value null. Name
   * and key survive.
   */
  public static class HeadersPair implements Serializable {

    /**
     * The header name
     */
    private String name;

    /**
     * The routing key
     */
    private String key;

    /**
     * The header value
     */
    private transient Object value;

    public HeadersPair(String headerName, Object headerValue, String key) {
      setName(headerName);
      setValue(headerValue);
      setKey(key);
    }

    public String getKey() {
      return key;
    }

    public String getName() {
      return name;
    }

    public Object getValue() {
      return value;
    }

    /**
     * An unset key is kept as "", so getKey does not hand back null. setName below follows the
     * same rule.
     */
    public void setKey(String key) {
      if (StringUtil.isNotSet(key)) {
        this.key = "";
      } else {
        this.key = key;
      }
    }

    public void setName(String name) {
      if (StringUtil.isNotSet(name)) {
        this.name = "";
      } else {
        this.name = name;
      }
    }

    public void setValue(Object value) {
      this.value = value;
    }
  }

}
