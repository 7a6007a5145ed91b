/*
 * Sets up a read-only tree table: columns cannot be dragged into a new order, cells cannot be
 * edited, and the tree shows expand handles even for its top-level nodes.
 */
package com.velnonex.ibis.plugins.sap.explorer;

import com.velnonex.ibis.configuration.utils.treetable.JTreeTable;
import com.velnonex.ibis.configuration.utils.treetable.TreeTableModel;

/**
 * Shows the parameters of an RFC function or IDoc as a tree of structures and fields.
 */
public class FunctionParameterTreeTable extends JTreeTable {

    public FunctionParameterTreeTable(TreeTableModel treeTableModel) {
        super(treeTableModel);
        getTableHeader().setReorderingAllowed(false);
        setEditable(false);
        getTree().setShowsRootHandles(true);
    }
}
