// Stand-in for l2fprod-common's property sheet module (com.l2fprod.common.propertysheet), which no package registry serves;
// lets a java.beans.PropertyEditor edit a table (or tree) cell through its custom editor component; a value
// committed by the editor (a property change it fires) ends the edit.
package com.l2fprod.common.propertysheet;

import java.awt.Component;
import java.beans.PropertyEditor;
import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.TreeCellEditor;

public class CellEditorAdapter extends AbstractCellEditor implements TableCellEditor, TreeCellEditor {
    protected PropertyEditor editor;

    public CellEditorAdapter(PropertyEditor editor) {
        this.editor = editor;
        editor.addPropertyChangeListener(evt -> stopCellEditing());
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int column) {
        editor.setValue(value);
        return editor.getCustomEditor();
    }

    public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row) {
        editor.setValue(value);
        return editor.getCustomEditor();
    }

    public Object getCellEditorValue() { return editor.getValue(); }

    public boolean stopCellEditing() {
        fireEditingStopped();
        return true;
    }

    public void cancelCellEditing() { fireEditingCanceled(); }
}
