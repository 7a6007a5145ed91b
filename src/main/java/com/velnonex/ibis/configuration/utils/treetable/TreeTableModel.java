package com.velnonex.ibis.configuration.utils.treetable;

import javax.swing.tree.TreeModel;

/**
 * TreeTableModel is the model for TreeTable.
 *
 * @see TreeModel
 */
public interface TreeTableModel extends TreeModel {
    /**
     * Returns the number of columns.
     *
     * @return the column count
     */
    int getColumnCount();

    /**
     * Returns the name for column number <code>column</code>.
     *
     * @param column the column
     * @return the column name
     */
    String getColumnName(int column);

    /**
     * Returns the type for column number <code>column</code>.
     *
     * @param column the column
     * @return the column class
     */
    Class getColumnClass(int column);

    /**
     * Returns the value to be displayed for node <code>node</code>,
     * at column number <code>column</code>.
     *
     * @param node the node
     * @param column the column
     * @return the value at
     */
    Object getValueAt(Object node, int column);

    /**
     * Indicates whether the the value for node <code>node</code>,
     * at column number <code>column</code> is editable.
     *
     * @param node the node
     * @param column the column
     * @return true, if cell editable
     */
    boolean isCellEditable(Object node, int column);

    /**
     * Sets the value for node <code>node</code>,
     * at column number <code>column</code>.
     *
     * @param aValue the value
     * @param node the node
     * @param column the column
     */
    void setValueAt(Object aValue, Object node, int column);

}
