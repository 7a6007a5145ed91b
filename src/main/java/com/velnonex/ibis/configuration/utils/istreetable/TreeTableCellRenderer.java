/*
 * A table cell renderer backed by a JTree, attached to an ISTreeTable, with values set per row.
 */
package com.velnonex.ibis.configuration.utils.istreetable;

import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;

public interface TreeTableCellRenderer extends TableCellRenderer
{
    void setTable(ISTreeTable table);

    JTree getTree();

    void setValue(int row, Object value);
}
