package com.velnonex.ibis.configuration.utils.db;

import com.velnonex.ibis.common.database.syntax.NativeSyntax;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * A table model for all column definitions.
 *
 */
public class ColumnTableModel extends AbstractBaseTableModel<Vector<Object>> {
  
  /**
   * @return the table header names
   */
  private static String[] createTableHeader() {
    return new String[] { 
                         BasePanel.getLangString("db.wizard.table.column.name")
                        ,BasePanel.getLangString("db.wizard.table.column.type")
                        ,BasePanel.getLangString("db.wizard.table.column.length")
                        ,BasePanel.getLangString("db.wizard.table.column.nullable")
                        ,BasePanel.getLangString("db.wizard.table.column.default")
                        };
  }

  /** The column identifier for the SQL field name column. */
  public static final int COLUMN_NAME = 0;
  /** The column identifier for the SQL field type column. */
  public static final int COLUMN_TYPE = 1;
  /** The column identifier for the SQL field length column. */
  public static final int COLUMN_LENGTH = 2;
  /** The column identifier for the SQL 'nullable' column. */
  public static final int COLUMN_NULLABLE = 3;
  /** The column identifier for the SQL 'default' column. */
  public static final int COLUMN_DEFAULT = 4;
  
  private Object fOldValue = null;
  private List<Object> fOldRow = null; // Table Row does not exist anymore after DB Action, 
                                       // But we still need to extract data
  
  public ColumnTableModel() {
    super(createTableHeader());
  }
  
  /**
   * Generates a unique field name.
   * The name will be in the moment: <code>FIELDn</code>, whereas
   * <code>n</code> is a number starting at 1.
   * 
   * @return a unique name for a field
   */
  public String generateFieldName(){
    // Existing names are compared upper-cased, e.g. with "field1" and "FIELD3" present the result
    // is "FIELD2". The loop ends because only finitely many names can be taken.
    String field = "FIELD";
    Set<String> fieldNames = getFieldNames();
    
    for(int i = 1; true; i++){
      String fn = field + i;
      if (!fieldNames.contains(fn)){
        return fn;
      }
    }
  }
  
  /**
   * @param column the column identifier
   * @return the column class
   */
  @Override
  public Class<?> getColumnClass(int column) {
    // Requires at least one row. The class comes from row 0, so the type column reports TypeInfo
    // or String depending on that row.
    return getValueAt(0, column).getClass();
  }

  /**
   * Returns all values of the specified column.
   * 
   * @param columnIndex  the column index (<b>no</b> SQL column index)
   * @return a list of all row values for the specified column index (can be empty)
   */
  public List<Object> getColumnValues(int columnIndex){
    int rowCnt = getRowCount();
    List<Object> columnValueList = new Vector<Object>(rowCnt);
    for(int rowIndex = 0; rowIndex < rowCnt; rowIndex++) {
        Object value = getValueAt(rowIndex, columnIndex);
        columnValueList.add(value);
    }
    return columnValueList;
  }
  
  /**
   * Returns a default row for this model.
   * 
   * @param syntax the syntax object providing the default field type and length
   * @return a default row which can be added to the model
   */
  public Vector<Object> getDefaultRow(NativeSyntax syntax) {
    // The type is stored as a TypeInfo rather than a name. The length is "" when the default
    // length is not positive, and new rows start nullable with an empty default.
    Vector<Object> defaultRow = new Vector<Object>(getColumnCount());

    defaultRow.add(generateFieldName());
    defaultRow.add(syntax.getDefaultFieldType());
    String len="";
    if(syntax.getDefaultFieldLength() > 0 ) {
      len += syntax.getDefaultFieldLength();
    }
    
    defaultRow.add(len);
    defaultRow.add(true);
    defaultRow.add("");
    return defaultRow;
  }
  
  /**
   * Returns all field names.
   * 
   * @return a set of the upper case values of the name column
   */
  private Set<String> getFieldNames(){
    Set<String> names = new HashSet<String>();
    for(int i = 0; i < getRowCount(); i++){
      // Every name must be a non-null String, or the cast or toUpperCase() throws.
      String name = (String)getValueAt(i, COLUMN_NAME);
      names.add(name.toUpperCase());
    }
    return names;
  }

  /**
   * @return the old row values
   */
  public List<Object> getOldRow() {
    return fOldRow;
  }
  
  /**
   * @return the old value
   */
  public Object getOldValue() {
    return fOldValue;
  }

  @Override
  public Class<Vector<Object>> getRowClass() {
    // Generic types are erased at runtime, so the class of any Vector serves as the row class.
    return (Class<Vector<Object>>)new Vector<Object>().getClass();
  }
  
  /**
   * Returns all values of the displayed column.
   * 
   * @return a list of all row values of the displayed column
   */
  public List<String> getTableColumnNames(){
    int rowCnt = getRowCount();
    List<String> valueList = new Vector<String>(rowCnt);
    for(int i = 0; i < rowCnt; i++) {
      String value = (String)getValueAt(i, COLUMN_NAME);
      valueList.add(value);
    }
    return valueList;
  }

  /**
   * Returns all column names from the specified row indexes.
   * 
   * @return a list of all row values of the displayed column
   */
  public List<String> getTableColumnNames(int[] rowIdxs){
    List<String> columnValueList = new Vector<String>(rowIdxs.length);
    for(int rowIdx : rowIdxs) {
      String value = (String)getValueAt(rowIdx, COLUMN_NAME);
      columnValueList.add(value);
    }
    return columnValueList;
  }
  
  @Override
  public Object getValueAt(Vector<Object> row, int columnIndex) {
    return row.get(columnIndex);
  }
  
  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    // No cell is edited in place; changes go through ColumnDialog.
    return false;
  }
  
  @Override
  public void setValueAt(Object value, int rowIndex, int columnIndex) {
    Vector<Object> row = getRow(rowIndex);
    // fOldRow refers to the live row, so after set() it already holds the new value. Only
    // fOldValue keeps the previous cell value.
    fOldRow = row;
    fOldValue = row.get(columnIndex);
    row.set(columnIndex, value);
    this.fireTableCellUpdated(rowIndex, columnIndex);
  }  
}
