/*
 * Table cell renderer and editor that shows a combo box for cells whose value is a List, and hands
 * null values to the default renderer or editor. A single combo box and XsdComboBoxModel serve
 * every cell of the column. The model takes the first non-null list it sees and ignores later
 * lists while its data is non-null. Any non-null value must be a List. The edited value is the
 * model's selected item.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import java.awt.Component;
import java.awt.Font;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

class XsdListCellRendererAndEditor extends DefaultCellEditor implements TableCellRenderer, TableCellEditor
{
    private TableCellRenderer _defaultRenderer;
    private TableCellEditor _defaultEditor;

    private JComboBox _combobox;
    private XsdComboBoxModel _model;

    /**
     * Constructs a ListCellRenderer that can be used in a single column of a table.
     * 
     * @param defaultRenderer
     *            the default renderer for all other types of data displayed in the same column.
     */
    public XsdListCellRendererAndEditor(TableCellRenderer defaultRenderer, TableCellEditor defaultEditor)
    {
                    super(new JComboBox());

        this._defaultRenderer = defaultRenderer;
        this._defaultEditor = defaultEditor;
        // editorComponent is the JComboBox passed to super, so the base editor and this class
        // share one combo box.
        _combobox = (JComboBox)editorComponent;
        _combobox.setFont(_combobox.getFont().deriveFont(Font.PLAIN));
        _model = new XsdComboBoxModel();
        _combobox.setModel(_model);
    }

    /**
     * Data is set only while the model is empty, so different lists in other rows never replace
     * it.
     */
    private void lazySetData(List element) {
    	if(element!=null && _model.getData() == null) {
    		_model.setData(element);
    	}
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                    int row, int column)
    {
        if (value == null){
                        return _defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                                        column);
        } else
        {
                        lazySetData((List) value);
                        return _combobox;
        }
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {

        if (value == null){
                        return _defaultEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
        } else
        {
                        lazySetData((List) value);
                        return _combobox;
        }
    }

    public Object getCellEditorValue()
    {
                    // Returns the shared model's selection, not the base editor's value.
                    return _model.getSelectedItem();
    }
}
