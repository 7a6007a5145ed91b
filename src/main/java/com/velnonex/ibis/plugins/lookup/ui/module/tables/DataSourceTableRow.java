/*
 * Holds one table row's cell values keyed by column name; "In" and "Out" are the keys used by the
 * data source table and its model. Reads of names that were never stored give an empty string, and
 * the order of names follows the Hashtable's iteration.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.tables;

import com.velnonex.ibis.utils.StringUtil;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class DataSourceTableRow implements Serializable {

  private static final String COLUMMNAME_IN = "In";
  private static final String COLUMMNAME_OUT = "Out";

  /**
   * A Hashtable rejects null values, so calling setValue with a null value throws a
   * NullPointerException.
   */
  private final Hashtable<String, String> fCellValues = new Hashtable<String, String>();

  public void setValue(String columnName, String value) {
    // Column names that fail StringUtil.isSet are ignored and nothing is stored.
    if (StringUtil.isSet(columnName)) {
      fCellValues.put(columnName, value);
    }
  }

  public String getValue(String columnName) {
    // Unset names and names never stored both give "" rather than null.
    if (StringUtil.isSet(columnName) && fCellValues.containsKey(columnName)) {
      return fCellValues.get(columnName);
    }
    return "";
  }

  public Set<Map.Entry<String, String>> entrySet() {
    return fCellValues.entrySet();
  }

  /**
   * The order of names follows Hashtable iteration, not the order in which the values were set.
   */
  public List<String> getColumnNames() {
    Set<Map.Entry<String, String>> entries = entrySet();
    List<String> columnNames = new Vector<String>(entries.size());

    for (Map.Entry<String, String> entry : entries) {
      columnNames.add(entry.getKey());
    }

    return columnNames;
  }

  public String getInValue() {
    return getValue(COLUMMNAME_IN);
  }

  public String getOutValue() {
    return getValue(COLUMMNAME_OUT);
  }

  public void setInValue(String inValue) {
    setValue(COLUMMNAME_IN, inValue);
  }

  public void setOutValue(String outValue) {
    setValue(COLUMMNAME_OUT, outValue);
  }

}
