package com.velnonex.ibis.configuration.utils.db.template;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Each row is an ArrayList of [name, alias], and both columns hold Strings.
 */
public class AliasTableModel extends AbstractTableModel {

  protected String        columnNames[] = { "Name", "Alias"};

  private static final Class  COL_CLASSES[] = {
        String.class, String.class
  };
  protected ArrayList rows       = new ArrayList();



  /**
   *  Returns the clumn count in the table.
   *
   * @return columnNames.length
   */
  public int getColumnCount() {

    return columnNames.length;
  }


  /**
   *  Returns the row count in the table.
   *
   * @return rows.size()
   */
  public int getRowCount() {

    return rows.size();
  }


  /**
   *  Returns the name of the specified column.
   *
   * @return columnNames[col]
   */
  @Override
  public String getColumnName(int col) {

    return columnNames[col];
  }

  /**
   *  Returns the columns names as a <CODE>String</CODE>
   *  array.
   *
   * @return columnNames
   */
  public String[] getColumnNames() {

    return columnNames;
  }

  // -------------------------------------------------------------------------
  // Query methods


  /**
   *  Returns the value object for the specified column and row.
   *
   * @param  _row    row
   * @param  _col    column
   * @return the value object for the specified coulmn and row.
   */
  @Override
  public Object getValueAt(int _row, int _col) {

    // Columns 0 and 1 return the stored cell, and any other column gives "".
    ArrayList row    = (ArrayList)rows.get(_row);

    switch (_col) {
    case 0:
      return row.get(_col);
    case 1:
      return row.get(_col);
    }
    return "";
  }

  /**
   *  Sets the value of the specified cell. The cell
   *  is identified by its row and column.
   *
   * @param  _value   value
   * @param  _row     row
   * @param  _col     column
   */
  @Override
  public void setValueAt(Object _value,int _row, int _col) {

    ArrayList row = (ArrayList)rows.get(_row);
    row.set(_col,_value);
    rows.set(_row,row);
    fireTableCellUpdated(_row,_col);
  }


  /**
   *  Returns a <CODE>Class</CODE> object that identifies the column data type.
   *
   * @param   _col    column
   * @return  Class object
   */
  @Override
  public Class getColumnClass(int _col) {

    return COL_CLASSES[_col];
  }

  /**
   *  Returns a <CODE>boolean</CODE> value that determines
   *  whether a cell is editable or not.
   *
   * @param   _row    row
   * @param   _col    column
   * @return  <code>boolean</code> value
   */
  @Override
  public boolean isCellEditable(int _row, int _col) {
    // Only the Alias column is editable, and never for the wildcard names "*" or "x.*". The name
    // must not be null.
    if(_col == 1)
    {
      String value = (String) getValueAt(_row, 0);
      return !"*".equals(value) && !value.endsWith(".*");
    }
    else
      return false;
  }

  // -------------------------------------------------------------------------
  // Update methods

  public void insertRow(int _row, int _number) {

    // Inserts _number rows of two empty strings from _row on, shifting later rows down.
    for(int cnt = _row;cnt < _number+_row;cnt++) {
      ArrayList defaultRowData = new ArrayList();
      defaultRowData.add("");
      defaultRowData.add("");
      rows.add(cnt,defaultRowData);
    }
    fireTableRowsInserted(0,_row + _number);

  }

  public int insertRow(String value)
  {
    int index = this.getRowCount();
    
    ArrayList defaultRowData = new ArrayList();
    defaultRowData.add(value);
    defaultRowData.add("");
    rows.add(index,defaultRowData);
    fireTableRowsInserted(0,index);
    
    return index;
  }
  
  public void deleteRows(int[] _rows) {

    for(int cnt = 0;cnt < _rows.length;cnt++) {
      // rows.remove takes an int here, so it removes by index. Each removal shifts the later rows,
      // so {1,2} on a,b,c,d removes b and then d. AliasTable passes a single index because
      // selection is single.
      rows.remove(_rows[cnt]);
      fireTableRowsDeleted(_rows[cnt], _rows[cnt] + 1);
    }
  }
  
  /**
   * Returns the internal list itself, not a copy.
   */
  public List getValues()
  {
    return rows;
  }

  public void deleteAllRows() {

    // Deletes from the end so the indices still to be visited stay valid.
    for(int cnt = getRowCount() -1;cnt >= 0;cnt--) {
      rows.remove(cnt);
      fireTableRowsDeleted(cnt, cnt + 1);
    }
  }

  /**
   * A null list leaves the rows untouched. Each entry must be a List with at least two elements,
   * and only the first two are copied into a new row list.
   */
  public void setValues(List values) {

    if (values != null) {
      deleteAllRows();
      for (int i = 0; i < values.size(); i++) {
        List _row = (List) values.get(i);
        ArrayList defaultRowData = new ArrayList();
        defaultRowData.add(_row.get(0));
        defaultRowData.add(_row.get(1));
        rows.add(i, defaultRowData);
      }
      fireTableDataChanged();
    }
  }
}
