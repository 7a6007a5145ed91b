/*
 * Shows database tables and their columns as a two-level tree under a localized root node.
 * setLoadingState puts a single placeholder under the root until setTables replaces it with one
 * node per table, each holding one column node per SQLTableColumn. The myShowSQLTypes flag is read
 * by SQLTableTreeNodeRenderer on every paint to decide whether column labels get their SQL type.
 * Callers read the user's choice back through getSelectedSQLTableColumn or getSelectedSQLTable.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class SQLTableTree extends AbstractBaseTree<SQLTableTreeNode> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(SQLTableTree.class);

    /**
     * Read by the renderer on every paint; false shows bare column names.
     */
    private boolean myShowSQLTypes = false;

    public SQLTableTree() {
        super(false, false, false, true);

        setTreeModel(new AbstractBaseTreeModel<SQLTableTreeNode>
                            (new SQLTableTreeNode(BasePanel.getLangString("ChartDlgTables"))) {

            @Override
            protected Class<SQLTableTreeNode> getNodeClass() {
                return SQLTableTreeNode.class;
            }

        });

        setCellRenderer(new SQLTableTreeNodeRenderer());
    }

    public boolean isShowSQLTypes() {
        return myShowSQLTypes;
    }

    public void setShowSQLTypes(boolean show) {
        Tracer.log("setShowSQLTypes: ");
        this.myShowSQLTypes = show;
        // updateUI renders the rows again, so the new flag shows at once.
        updateUI();
    }

    /**
     * Expects String table names as keys and Vectors of SQLTableColumn as values, and the map's
     * insertion order becomes the order of the table nodes. Any exception, such as a
     * ClassCastException from other types, is logged and swallowed, leaving only the tables
     * inserted so far.
     */
    public void setTables(LinkedHashMap tables) {
        Tracer.log("setTables: ");
        try {
            getTreeModel().deleteAllNodes();

            Iterator i = tables.entrySet().iterator();
             while (i.hasNext()) {
                 Map.Entry e = (Map.Entry)i.next();
                 String tableName = (String)e.getKey();
                 SQLTableTreeNode tableNode = new SQLTableTreeNode(tableName);
                 getTreeModel().insertNodeInto(tableNode, getRootNode(), getRootNode().getChildCount());
                 Vector colums = (Vector)e.getValue();
                 for(int j=0; j< colums.size(); j++) {
                     SQLTableColumn sqlTableColumn = (SQLTableColumn)colums.elementAt(j);
                     // Columns are added to the node directly rather than through the model; the
                     // updateUI call after the loop repaints them.
                     tableNode.add(
                                new SQLTableColumnTreeNode(
                                  sqlTableColumn.getColumnName(),
                                  sqlTableColumn));
                 }
             }
             // Row 0 is the root, so expanding it makes the table nodes visible.
             expandRow(0);

             updateUI();
        } catch (Exception ex) {
            Tracer.log(ex);
        }
    }

    public SQLTableColumn getSelectedSQLTableColumn() {
        SQLTableTreeNode node = getSelectedNode();
        // Only column nodes carry a SQLTableColumn; a table node or the root gives null.
        if (node instanceof SQLTableColumnTreeNode) {
            return ((SQLTableColumnTreeNode)node).getInfo();
        }
        return null;
    }

    public String getSelectedSQLTable() {
        SQLTableTreeNode node = getSelectedNode();
        // For a column node this is the column name, since column nodes are built with that name
        // as user object.
        return (String)node.getUserObject();
    }

    public void setLoadingState() {
        getTreeModel().deleteAllNodes();
        getTreeModel().insertNodeInto(new SQLTableTreeNode(BasePanel.getLangString("ChartDlgTablesLoading")), getRootNode(), 0);
        expandRow(0);
        updateUI();
    }

    @Override
    public AppendTreeNodeAction<SQLTableTreeNode> getAppendNodeAction() {
        return null;
    }

    @Override
    public DeleteTreeNodesAction<SQLTableTreeNode> getDeleteSelectedNodesAction() {
        return null;
    }

    @Override
    public EditTreeNodeAction<SQLTableTreeNode> getEditSelectedNodeAction() {
        return null;
    }

    @Override
    public String getComponentName() {
        return "SQLTable";
    }

}
