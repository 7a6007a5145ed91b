/*
 * Table model for the XML tree table. Its row count is the tree's number of visible rows, so
 * expanding or collapsing nodes changes the table, and each row maps to the node at that tree row.
 * Column 0 returns the tree renderer itself, column 1 an "=" marker and column 2 the node's text.
 * Edits to column 0 go to the tree renderer, while edits to other columns write the node text.
 */
package com.velnonex.ibis.configuration.utils.istreetable;

import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeModel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.utils.StringUtil;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.dom4j.Node;

public class ISXmlTreeTableModel extends ISTreeTableModel {

  /**
   * Column indices used by the table's Tab action. Column 0 is also the only column of class
   * JTree, which the renderer's column search relies on.
   */
  static final int COLUMN_COUNT = 3;
  static final int TREE_COLUMN = 0;
  static final int ASSIGN_COLUMN = 1;
  static final int VALUE_COLUMN = 2;

  protected XmlTreeModel _model;
  /**
   * Header labels, where only the assign column shows text.
   */
  protected String[] COLUMN_NAMES = { "", ">", "" };

  public ISXmlTreeTableModel( ISXmlTreeAsRenderer tree ) {
    super( tree );
    _model = tree.getTreeModel();
    _model.setValuesAsRows( false );
  }

  @Override
  public int getRowCount() {
    return _treeRenderer.getTree().getRowCount();
  }

  @Override
  public int getColumnCount() {
    return COLUMN_COUNT;
  }

  @Override
  public Object getValueAt( int row, int col ) {
    Object result = null;

    XmlTreeNode treeNode = (XmlTreeNode) _treeRenderer.getTree()
        .getPathForRow( row ).getLastPathComponent();
    Node xmlNode = treeNode.getXmlNode();

    if ( col == VALUE_COLUMN ) {
      result = xmlNode.getText();
    } else if ( col == ASSIGN_COLUMN ) {
      String text = xmlNode.getText();
      // The marker appears only when StringUtil.isSet accepts the node text; otherwise the cell
      // stays null.
      if ( StringUtil.isSet( text ) ) {
        result = "=";
      }
    } else if ( col == TREE_COLUMN ) {
      // Returning the renderer lets the tree column be drawn by it.
      result = _treeRenderer;
    }

    return result;
  }

  @Override
  public void setValueAt( Object aValue, int rowIndex, int columnIndex ) {

    // The choice is keyed on column class, so a column of class JTree is edited through the tree
    // renderer.
    if ( getColumnClass( columnIndex ) == JTree.class ) {

      _treeRenderer.setValue( rowIndex, aValue );

    } else {

      TreePath path = _treeRenderer.getTree().getPathForRow( rowIndex );
      if ( path != null ) {
        XmlTreeNode treeNode = (XmlTreeNode) path.getLastPathComponent();
        if ( treeNode != null ) {
          Node node = treeNode.getXmlNode();
          // The new value is written as text onto the dom4j node before the base model handles it.
          node.setText( aValue.toString() );
        }
      }

      super.setValueAt( aValue, rowIndex, columnIndex );

    }
  }

  @Override
  public String getColumnName( int col ) {
    return COLUMN_NAMES[col];
  }

  @Override
  public Class getColumnClass( int c ) {
    if ( c == TREE_COLUMN ) {
      return JTree.class;
    }
    return String.class;
  }

  public void setTree( ISXmlTreeAsRenderer tree ) {
    _treeRenderer = tree;
  }
}
