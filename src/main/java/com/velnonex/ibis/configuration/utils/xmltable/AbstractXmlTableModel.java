package com.velnonex.ibis.configuration.utils.xmltable;

import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeModel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Node;

/**
 * Rows are the children of parentEditNode. Inserts and removals go through treeModel, so the XML
 * tree and the table change together.
 */
public abstract class AbstractXmlTableModel extends AbstractTableModel {

  static IBISTracer Tracer = IBISTracer.getTracer(AbstractXmlTableModel.class);

  protected XmlProcessingTreeNode parentEditNode = null;

  protected XmlTreeModel treeModel = null;

  public static final int TABLESIZE = 3;

  public abstract int getColumnCount();

  public abstract String getColumnName(int column);

  public abstract String[] getColumnNames();

  public abstract Class getColumnClass(final int columnIndex);

  /* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getRowCount()
	 */
  @Override
  public int getRowCount() {
    // With no edit node set, the table is empty.
    if(getParentElement() != null){
      return getParentElement().getChildCount();
    }
    return 0;
  }

  public XmlProcessingTreeNode getParentElement() {
    return parentEditNode;
  }

  /**
   * Make copy of Collection elements. Process only {@link XmlProcessingTreeNode} elements
   * but not, for e.g. {@link String} elements.
   * @param data  Collection with data
   * @return collection with copy of data
   */
  public Collection makeCopy(final Collection data){

    // data is cast to ArrayList, so callers must pass one. Elements that are not nodes are
    // dropped, so the copy can be shorter than the input.
    ArrayList _copy = new ArrayList(data.size());
    XmlProcessingTreeNode currRow;
    Object row;
    Object copyRow;

    try{
      for(int i = 0; i < data.size(); i++){
        row = ((ArrayList)data).get(i);
        if(row instanceof XmlProcessingTreeNode){
          currRow = (XmlProcessingTreeNode)row;
          copyRow = currRow.clone();
          _copy.add(copyRow);
        }
      }
    } catch (Exception ex){

    }
    return _copy;
  }

  /**
   * Get selection of data from the set edit node {@link XmlProcessingTreeNode}.
   * @param _rows
   *          rows indexes from table model
   * @return collection of selected elements
   */
  public Collection getData(final int [] _rows){
    ArrayList some = new ArrayList( _rows.length);

    for(int i  = 0; i < _rows.length; i ++){
      // Every index must be a valid child index of the edit node. The result keeps the order of
      // _rows.
      some.add(getParentElement().getChildAt(_rows[i]));
    }

    return some;
  }

  /**
   * Setting the tree model.
   * @param treeModel the tree model
   */
  public void setTreeModel(final XmlTreeModel treeModel) {
    this.treeModel = treeModel;
  }

  /**
   * Returning the current tree model.
   * @return the current tree model
   */
  public XmlTreeModel getTreeModel() {
    return treeModel;
  }

  /**
   * Get selection of data from the set edit node {@link XmlProcessingTreeNode}.
   * The output will be copy which represents data from resource.
   * @param _rows
   *          rows indexes from table model
   * @return collection of selected elements
   */
  public Collection getDataCopy(final int [] _rows){
    return makeCopy(getData(_rows));
  }

  /**
   * Hook for subclasses to reset the model; does nothing by default.
   */
  public void reset() {
    ;
  }

  /**
   * Sets up the root node for the rows.
   *
   * @param node the (parent) node to be displayed in the table.
   * @return always true
   * @throws VelnonexException if the node is null or not an element
   */
  public boolean setEditNode(final XmlProcessingTreeNode node) throws VelnonexException {

    if (node == null) {
      throw new VelnonexException("Can not set data - parent node is null");
    }

    // Only element nodes can hold child rows. The null check must come first because this line
    // dereferences node.
    if (node.getXmlNode().getNodeType() != Node.ELEMENT_NODE) {
      throw new VelnonexException("Can not set data - parent node type must be Elemnent");
    }
    parentEditNode = node;;
    fireTableDataChanged();
    return true;
  }


  /**
   * Insert rows in table.
   *
   * @param rowIndex
   *          starting row index for insertion
   * @param rowsData
   *          rows data to insert
   * @return true if rowsData is not empty, otherwise false
   */
  public boolean insertData(final int rowIndex, final Collection rowsData){
    boolean result = false;
    int position = rowIndex;
    if (rowsData.size() > 0){
      XmlProcessingTreeNode node2Add;
      Iterator it = rowsData.iterator();
      while( it.hasNext() ){
        Object node = it.next();
        if ( node instanceof XmlProcessingTreeNode){
          node2Add = (XmlProcessingTreeNode) node;
          // Nodes go to consecutive positions in collection order. For example, rowIndex 4 with
          // three nodes gives rows 4, 5 and 6. Entries that are not nodes take no position, yet
          // the result is still true.
          getTreeModel().addXmlNode(node2Add.getXmlNode(), getParentElement(), position, false);          
          position++;
          fireTableDataChanged();
        }
      }
      result = true;
    }
    return result;
  }

  /**
   * Insert empty rows in table.
   *
   * @param rowIndex
   *          starting row index for insertion
   * @param insertN
   *           number of rows to insert
   */
  public abstract void insertRow(final int rowIndex, int insertN);
  
    /**
     * Hook called on save; does nothing by default.
     */
    public void optimize() {      
    }

  /**
   * Deletes a row
   *
   * @param row number of the row
   */
  public void deleteRow(final int row) {
    XmlProcessingTreeNode node2Remove;
    node2Remove = (XmlProcessingTreeNode)getParentElement().getChildAt(row);
    getTreeModel().removeXmlNode(node2Remove.getXmlNode());    
    fireTableRowsDeleted(row, row);
  }

  /**
   * Deletes rows from given rows indexes array.
   *
   * @param _rows
   *          rows indexes
   */
  public void deleteRows(final int [] _rows) {

    // Deleting from the end keeps the remaining indexes valid when they are ascending. For
    // example, with {1,3}, deleting 1 first would move old row 4 to index 3.
    for(int i = _rows.length - 1; i >= 0; i--) {
      deleteRow(_rows[i]);
    }
    // One full refresh follows all the single deletions.
    fireTableDataChanged();
  }
  
  /**
	 * Searches a string in the first two columns of the table
	 * @param start Int
	 * @param value String
	 * @return index Int
	 */
  public int searchRow(int start, String value){
    int index = -1;
    int size = getRowCount();
    // The search only goes from start to the end. Wrapping is left to the caller. It returns -1
    // when start >= row count or nothing matches.
    loop: for ( int i = start; i < size; i++ ){
      if(((String)getValueAt(i, 0)).indexOf(value) > -1
          || ((String)getValueAt(i, 1)).indexOf(value) > -1 ){
        index = i;
        break loop;
      }
    }
    return index;
  }
}
