/*
 * Lets a JTree over a dom4j document draw a table's tree column, so each table row shows one tree
 * row. The tree is laid out at the table's full height from y 0. For each cell,
 * getTableCellRendererComponent records the row, selection and focus, and paint shifts the
 * graphics so only that row's slice shows. Parent, root pane, location and scrolling are
 * redirected to the owning table, which setTable must supply before the tree is laid out or
 * edited. Editing started in the tree is also handed on to the table's tree column.
 */
package com.velnonex.ibis.configuration.utils.istreetable;

import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

public class ISXmlTreeAsRenderer extends XmlTree implements TreeTableCellRenderer {

  /**
   * Owning table, set through setTable and used by the layout, focus, editing, painting-height and
   * scrolling overrides below.
   */
  private ISTreeTable treeTable;
  /**
   * Cached index of the table column whose class is JTree. A value below zero makes
   * getColumnToEdit scan again.
   */
  private int columnInTable = -1;
  /**
   * Table row that the next paint call draws, as set by getTableCellRendererComponent.
   */
  protected int rowToPaint;
  private boolean isSelected;
  private boolean hasFocus;

  /**
   * Supplies the row background, selection and focus-border colours that paint and paintBorder
   * use.
   */
  protected XmlTreeCellRenderer xmlTreeCellRenderer;

  public ISXmlTreeAsRenderer( Document d ) {
    this( new XmlTreeModel( d ) );
  }

  public ISXmlTreeAsRenderer( XmlTreeModel model ) {
    super( "", model, null );
    setEditable( true );
    setOpaque( false );

    setDefaultCellRenderer();

    addKeyListener( new KeyAdapter() {
      @Override
      public void keyPressed( KeyEvent event ) {
        int key = event.getKeyCode();
        // Plain typing starts editing the selected node. A keystroke whose modifiers are exactly
        // Shift, Ctrl or Alt alone does not start editing, nor does Tab, Delete or an arrow key.
        if ( event.getModifiersEx() != KeyEvent.SHIFT_DOWN_MASK
            && event.getModifiersEx() != KeyEvent.CTRL_DOWN_MASK
            && event.getModifiersEx() != KeyEvent.ALT_DOWN_MASK
            && key != KeyEvent.VK_TAB && key != KeyEvent.VK_DELETE
            && key != KeyEvent.VK_LEFT && key != KeyEvent.VK_RIGHT
            && key != KeyEvent.VK_UP && key != KeyEvent.VK_DOWN ) {

          TreePath path = getSelectionPath();
          if ( path != null )
            startEditingAtPath( path );
        }
      }
    } );
  }

  @Override
  public JRootPane getRootPane() {
    return treeTable.getRootPane();
  }

  @Override
  public Container getParent() {
    return treeTable;
  }

  @Override
  public void startEditingAtPath( TreePath path ) {
    // Tree-level editing is skipped for text, comment and CDATA nodes, and a null node counts as
    // editable.
    if ( isNodeTypeEditableInTree( (XmlProcessingTreeNode) path
        .getLastPathComponent() ) )
      super.startEditingAtPath( path );
    // Whatever the node type, the table then starts editing its tree column on the path's row, and
    // focus moves on from the table.
    treeTable.editCellAt( getRowForPath( path ), getColumnToEdit( path ) );
    treeTable.transferFocus();
  }

  private boolean isNodeTypeEditableInTree( XmlProcessingTreeNode treeNode ) {
    if ( treeNode != null ) {
      Node node = treeNode.getXmlNode();
      return node.getNodeType() != Node.TEXT_NODE
          && node.getNodeType() != Node.COMMENT_NODE
          && node.getNodeType() != Node.CDATA_SECTION_NODE;
    }
    return true;
  }

  protected int getColumnToEdit( TreePath path ) {
    // Scans from the last column down to the first whose class is JTree, which is column 0 with
    // ISXmlTreeTableModel. If nothing matches the result is -1, and the next call scans again.
    if ( columnInTable < 0 ) {
      columnInTable = treeTable.getColumnCount() - 1;
      while ( columnInTable >= 0
          && treeTable.getColumnClass( columnInTable ) != JTree.class )
        columnInTable--;
    }
    return columnInTable;
  }

  protected void setDefaultCellRenderer() {
    // Elements show their qualified name including any prefix, and all other nodes show getName.
    xmlTreeCellRenderer = new XmlTreeCellRenderer() {
      protected String getTextForNode( Node node, Object value ) {
        if ( node.getNodeType() == Node.ELEMENT_NODE )
          return ( (Element) node ).getQualifiedName();
        else
          return node.getName();
      }
    };
    this.setCellRenderer( xmlTreeCellRenderer );
  }

  @Override
  protected void dnDExpand() {
    super.dnDExpand();
    // Expanding changes the tree's row count, which the table model reports as its own, so the
    // table must lay out again.
    treeTable.revalidate();
  }

  @Override
  public JTree getTree() {
    return ( JTree ) this;
  }

  @Override
  public void setValue( int row, Object value ) {
    getTreeModel().valueForPathChanged( getPathForRow( row ), value );
  }

  @Override
  public void setRowHeight( int rowHeight ) {
    // Zero or negative heights are ignored, keeping the last positive height that paint and
    // paintBorder multiply row indices by.
    if ( rowHeight > 0 )
      super.setRowHeight( rowHeight );
  }

  @Override
  protected boolean useNamespaceOnElementCreation( Namespace ns ) {
    // Returns false only for the XSLT namespace URI.
    return !"http://www.w3.org/1999/XSL/Transform"
        .equals( ns.getURI() );
  }

  @Override
  public void setTable( ISTreeTable table ) {
    // The table must be an ISXmlTreeTable. Its Tab binding is also installed on this tree, so Tab
    // switches columns while the tree has focus.
    treeTable = table;
    ( (ISXmlTreeTable) treeTable ).bindTab( this );
  }

  @Override
  public void setBounds( int x, int y, int w, int h ) {
    // The requested y and height are ignored, so the tree always sits at y 0 with the table's full
    // height. paint then picks the row by translation.
    super.setBounds( x, 0, w, treeTable.getHeight() );
  }

  @Override
  protected void processMouseEvent( MouseEvent e ) {
    // Ctrl- and Shift-clicks are dropped here and never reach the tree's own mouse handling.
    if ( !e.isControlDown() && !e.isShiftDown() ) {
      super.processMouseEvent( e );
    }
  }

  @Override
  public Point getLocation() {
    // Reports the top-left corner of the selected row's first table cell, converted from table
    // coordinates into this tree's coordinates.
    Point p = treeTable
        .getCellRect( treeTable.getSelectedRow(), 0, true ).getLocation();
    return SwingUtilities.convertPoint( treeTable, p, this );
  }

  @Override
  public Component getTableCellRendererComponent( JTable table,
      Object value, boolean isSelected, boolean hasFocus, int row,
      int column ) {
    this.rowToPaint = row;
    this.isSelected = isSelected;
    this.hasFocus = hasFocus;
    return this;
  }

  @Override
  public void paint( Graphics g ) {
    // The whole tree is drawn at table height, so shifting up by row times row height brings this
    // row to the cell's top. For example, row 3 with height 20 shifts by -60.
    g.translate( 0, -rowToPaint * getRowHeight() );

    if ( !isSelected ) {
      // Unselected rows alternate colours, with even rows using the second background. The fill is
      // placed at the same row offset, for example y 60, so after the shift it starts at the
      // cell's top.
      if ( rowToPaint % 2 == 0 ) {
        g.setColor( xmlTreeCellRenderer.getSecondBackground() );
      } else {
        g.setColor( xmlTreeCellRenderer
            .getBackgroundNonSelectionColor() );
      }
    } else {
      g.setColor( xmlTreeCellRenderer.getBackgroundSelectionColor() );
    }
    g.fillRect( 0, rowToPaint * getRowHeight(), this.getWidth(),
        getRowHeight() );

    // The tree itself is drawn only once its layout is valid.
    if ( this.isValid() )
      super.paint( g );
  }

  @Override
  protected void paintBorder( Graphics g ) {
    super.paintBorder( g );
    // paintBorder runs inside paint with the already shifted graphics, so the focus rectangle at
    // row times row height lands on the painted cell.
    if ( hasFocus ) {
      g.setColor( xmlTreeCellRenderer.getBorderSelectionColor() );
      g.drawRect( 0, rowToPaint * getRowHeight(), this.getWidth() - 1,
          getRowHeight() - 2 );
    }
  }

  @Override
  public void scrollPathToVisible( TreePath path ) {
    int row = getRowForPath( path );
    // A path with no visible row gives -1 and is ignored. Otherwise the table, not the tree, is
    // scrolled to the row's first cell.
    if ( row >= 0 ) {
      treeTable.scrollRectToVisible( treeTable
          .getCellRect( getRowForPath( path ), 0, true ) );
    }
  }

  ISTreeTable getTreeTable() {
    return treeTable;
  }
}
