/*
 * Edits the JTree-class column of an ISTreeTable by passing each editor call to the tree's own
 * cell editor, taken once when this object is built. The editor component for a table row comes
 * from the tree node at that row. A mouse event that asks whether editing may start is first moved
 * into the tree's coordinates and sent to the tree. Editing then starts only if the tree has begun
 * editing.
 */
package com.velnonex.ibis.configuration.utils.istreetable;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.CellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeNode;

public class ISTreeTableCellEditor implements CellEditor, TableCellEditor
{

    protected EventListenerList _listenerList;
    protected ISTreeTable _treeTable;
    protected TreeTableCellRenderer _treeRenderer;
    protected TreeCellEditor _treeCellEditor;

    /**
     * The tree's cell editor is read once here; an editor set on the tree later is not used.
     */
    public ISTreeTableCellEditor(ISTreeTable treeTable,
    TreeTableCellRenderer treeRenderer)
    {
        _listenerList = new EventListenerList();
        _treeTable = treeTable;
        _treeRenderer = treeRenderer;
        _treeCellEditor = _treeRenderer.getTree().getCellEditor();
    }

    // Real Tree Cell Editor
    public Object getCellEditorValue() {
        return _treeCellEditor.getCellEditorValue();
    }

    public boolean shouldSelectCell(EventObject anEvent) {
        return _treeCellEditor.shouldSelectCell(anEvent);
    }

    public boolean stopCellEditing() {
        return _treeCellEditor.stopCellEditing();
    }

    public void cancelCellEditing() {
        _treeCellEditor.cancelCellEditing();
    }

    public void addCellEditorListener(CellEditorListener l) {
        _treeCellEditor.addCellEditorListener(l);
    }

    public void removeCellEditorListener(CellEditorListener l) {
        _treeCellEditor.removeCellEditorListener(l);
    }
    public Component getTableCellEditorComponent(JTable table, Object value,
    boolean isSelected, int r, int c) {
        // Table row r is also tree row r. The last path component must be a TreeNode, and its leaf
        // state and the tree's expanded state for that row are passed to the tree editor.
        TreeNode treeNode = (TreeNode)_treeRenderer.getTree().getPathForRow(r).getLastPathComponent();
        return _treeCellEditor.getTreeCellEditorComponent(_treeRenderer.getTree(), treeNode,
        isSelected, _treeRenderer.getTree().isExpanded(r), treeNode.isLeaf(), r);
    }

    public boolean isCellEditable(EventObject e) {
        if (e instanceof MouseEvent) {

            for (int counter = 0; counter < _treeTable.getColumnCount(); counter++) {
                if (_treeTable.getColumnClass(counter) == JTree.class) {
                    MouseEvent me = (MouseEvent)e;
                    MouseEvent newMouseEvent = null;

                    // Only the x coordinate is shifted, by the left edge of the tree column. For
                    // example, a column starting at x=120 turns a click at x=150 into x=30 in the
                    // tree. The y coordinate is kept because the tree rows have the same height as
                    // the table rows.
                    int transX = me.getX() - _treeTable.getCellRect(0, counter, true).x;
                    newMouseEvent = new MouseEvent(_treeRenderer.getTree(), me.getID(),
                    me.getWhen(), me.getModifiers(), transX,
                    me.getY(), me.getClickCount(),
                    me.isPopupTrigger());
                    _treeRenderer.getTree().dispatchEvent(newMouseEvent);
                    _treeTable.revalidate();
                    // Only the first JTree-class column receives the forwarded event.
                    break;
                }
            }
        }

        // Mouse clicks that only expand, collapse or select in the tree leave the tree not
        // editing, so the table does not start an editor for them.
        if (!_treeRenderer.getTree().isEditing()) {
            return false;
        }
        return _treeCellEditor.isCellEditable(e);
    }
}
