/*
 * Lets the XSD tree act as the renderer of the tree column in an `ISTreeTable`: one `JTree` lays
 * out every row, and each table cell shows one row of it. `getTableCellRendererComponent` records
 * which row is asked for and whether it is selected. `paint` then shifts the graphics so that only
 * that row falls inside the cell, and draws a striped or selected background under it. Bounds,
 * location, scrolling and editing are all passed to the table, so `setTable` must be called before
 * the tree is laid out or used.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.istreetable.ISTreeTable;
import com.velnonex.ibis.configuration.utils.istreetable.TreeTableCellRenderer;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class XsdTreeAsRenderer extends XsdTree implements TreeTableCellRenderer {

  protected ISTreeTable _table;

  /**
   * Cached index of the table column whose class is `JTree`; -1 means not yet found.
   */
  protected int _columnInTable = -1;
  protected int _rowToPaint;
  protected boolean _isSelected;
  protected XsdTreeCellRenderer _renderer;

  public XsdTreeAsRenderer() {
    super();
    setEditable(false);
    setOpaque(false);
    setCellRenderer(_renderer = new XsdTreeCellRenderer());
  }

  @Override
  protected XsdTreeModel createModel() {
    // Models are built with the same two trailing flags whether they start from an empty document
    // or a given one.
    return new XsdTreeModel(XsdHelper.createDocument(), isAllRoots(), true);
  }

  @Override
  protected XsdTreeModel createModel(XsdDocument document) {
    XsdTreeModel model;
    try {
      model = new XsdTreeModel(document, isAllRoots(), true);
    } catch (Throwable t) {
      IBISMessage.getInstance().showErrorStackTrace(t);
      model = createModel();
    }
    return model;
  }

  @Override
  public void startEditingAtPath(TreePath path) {
    super.startEditingAtPath(path);
    expandPath(path.getParentPath());
    // The parent path is expanded first so the row exists, and the edit is then started in the
    // table cell at that row and the tree column.
    _table.editCellAt(getRowForPath(path), getColumnToEdit(path));
  }

  protected int getColumnToEdit(TreePath path) {
    if (_columnInTable < 0) {
      _columnInTable = _table.getColumnCount() - 1;
      // Scans from the last column down; if no column has class `JTree`, the result is -1 and the
      // scan is repeated on the next call.
      while (_columnInTable >= 0 && _table.getColumnClass(_columnInTable) != JTree.class) {
        _columnInTable--;
      }
    }
    return _columnInTable;
  }

  @Override
  public JTree getTree() {
    return this;
  }

  @Override
  public void setValue(int row, Object value) {
    getModel().valueForPathChanged(getPathForRow(row), value);
  }

  @Override
  public void setRowHeight(int rowHeight) {
    // Non-positive heights are ignored, so a table passing 0 cannot break the row arithmetic used
    // in `paint`.
    if (rowHeight > 0) {
      super.setRowHeight(rowHeight);
    }
  }

  @Override
  public void setTable(ISTreeTable table) {
    _table = table;
  }

  @Override
  public void setBounds(int x, int y, int w, int h) {
    // The tree always spans the full table height and starts at y 0, so every row is laid out at
    // the same offset it has in the table.
    super.setBounds(x, 0, w, _table.getHeight());
  }

  @Override
  protected void processMouseEvent(MouseEvent e) {
    // Mouse events with Ctrl held are not handled by the tree.
    if (!e.isControlDown()) {
      super.processMouseEvent(e);
    }
  }

  @Override
  public Point getLocation() {
    // Reports the top-left corner of the selected row's first table cell, converted into this
    // tree's coordinates.
    Point p = _table.getCellRect(_table.getSelectedRow(), 0, true).getLocation();
    return SwingUtilities.convertPoint(_table, p, this);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    _rowToPaint = row;
    _isSelected = isSelected;
    return this;
  }

  @Override
  public void paint(Graphics g) {
    // Moves the recorded row to the top of the cell. Example: row 3 with height 20 shifts up by
    // 60, and the fill at y 60 lands on the cell's top.
    g.translate(0, -_rowToPaint * getRowHeight());

    if (!_isSelected) {
      // Unselected even rows get the second background colour; odd rows are left unfilled because
      // the tree is not opaque.
      if (_rowToPaint % 2 == 0) {
        g.setColor(_renderer.getSecondBackground());
        g.fillRect(0, _rowToPaint * getRowHeight(), getWidth(), getRowHeight());
      }
    } else {
      g.setColor(_renderer.getBackgroundSelectionColor());
      g.fillRect(0, _rowToPaint * getRowHeight(), getWidth(), getRowHeight());
    }

    if (isValid()) {
      super.paint(g);
    }
  }

  @Override
  public void scrollPathToVisible(TreePath path) {
    // Scrolling is done by the table, using the row's cell in column 0.
    _table.scrollRectToVisible(_table.getCellRect(getRowForPath(path), 0, true));
  }

  @Override
  public String getComponentName() {
    return "XsdTreeAsRenderer";
  }

}
