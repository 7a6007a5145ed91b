/*
 * Abstract table model for tree tables that takes its row count from the number of visible rows in
 * a renderer's tree. For a JTree-class column, a cell's value is the tree itself, and setting a
 * cell passes the value and row to the renderer. Every other column reads null and uses
 * AbstractTableModel's setValueAt, which does nothing, unless a subclass overrides them.
 */
package com.velnonex.ibis.configuration.utils.istreetable;

import javax.swing.JTree;
import javax.swing.table.AbstractTableModel;

public abstract class ISTreeTableModel extends AbstractTableModel
{
	
	protected TreeTableCellRenderer _treeRenderer;
	
    public ISTreeTableModel(TreeTableCellRenderer tree)
    {
        super();
        _treeRenderer = tree;
    }

    @Override
    public int getRowCount()
    {
        // The row count changes as tree nodes expand or collapse.
        return _treeRenderer.getTree().getRowCount();
    }

    public Object getValueAt(int row, int col)
    {
        Object value;
        if (getColumnClass(col) == JTree.class)
        {
            // Every row in the tree column returns the same tree; the renderer uses the row index
            // to decide what to draw.
            value = _treeRenderer.getTree();
        }
        else
        {
            value = null;
        }
        return value;
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        if (getColumnClass(columnIndex) == JTree.class)
        {
        	_treeRenderer.setValue(rowIndex, aValue);
        }
        else
        {
            super.setValueAt(aValue, rowIndex, columnIndex);
        }
    }
    public void setTree(TreeTableCellRenderer tree)
    {
        _treeRenderer = tree;
    }
    
    public TreeTableCellRenderer getTree()
    {
		return _treeRenderer;
	}
}
