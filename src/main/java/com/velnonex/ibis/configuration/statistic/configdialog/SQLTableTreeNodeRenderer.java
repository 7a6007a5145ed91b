/*
 * Draws SQLTableTree rows: column nodes get a column icon and, when the owning SQLTableTree has
 * SQL types switched on, a label of the form name (type). Every other SQLTableTreeNode, including
 * the root and the loading placeholder, gets a table icon. BaseTreeCellRenderer configures the row
 * first, and this method then only replaces the icon and, for typed columns, the text.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Component;

import javax.swing.JTree;

public class SQLTableTreeNodeRenderer extends BaseTreeCellRenderer {

    static IBISTracer Tracer = IBISTracer.getTracer( SQLTableTreeNodeRenderer.class );

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,
     boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

        // Runs the base renderer first so the icon and text set below replace its defaults.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        ImageServer imageServer = ImageServer.getInstance();
        // Column nodes are tested before the general SQLTableTreeNode branch because
        // SQLTableColumnTreeNode is a subclass; swapping the order would give columns the table
        // icon.
        if (value instanceof SQLTableColumnTreeNode) {
            SQLTableColumnTreeNode node = (SQLTableColumnTreeNode)value;
            setIcon(imageServer.getImageIcon("16x16/colored/edit_column_16.png"));

            // The flag lives on SQLTableTree, so in any other JTree column labels keep the base
            // renderer's text.
            if (tree instanceof SQLTableTree) {
                SQLTableTree sqlTree = (SQLTableTree)tree;
                if (sqlTree.isShowSQLTypes()) {
                    SQLTableColumn info = node.getInfo();
                    // Maps the java.sql.Types code to a lowercase name. A code not listed leaves
                    // the empty string. For example, a column named id of type INTEGER shows as id
                    // (integer), while one of an unlisted type shows as id ().
                    String type = "";
                    if (info.getSqlType() == java.sql.Types.VARCHAR) {
                        type = "varchar";
                    } else if (info.getSqlType() == java.sql.Types.BIGINT) {
                        type = "bigint";
                    } else if (info.getSqlType() == java.sql.Types.ARRAY) {
                        type = "array";
                    } else if (info.getSqlType() == java.sql.Types.BINARY) {
                        type = "binary";
                    } else if (info.getSqlType() == java.sql.Types.BIT) {
                        type = "bit";
                    } else if (info.getSqlType() == java.sql.Types.BLOB) {
                        type = "blob";
                    } else if (info.getSqlType() == java.sql.Types.BOOLEAN) {
                        type = "boolean";
                    } else if (info.getSqlType() == java.sql.Types.CHAR) {
                        type = "char";
                    } else if (info.getSqlType() == java.sql.Types.CLOB) {
                        type = "clob";
                    } else if (info.getSqlType() == java.sql.Types.DATALINK) {
                        type = "datalink";
                    } else if (info.getSqlType() == java.sql.Types.DATE) {
                        type = "date";
                    } else if (info.getSqlType() == java.sql.Types.DECIMAL) {
                        type = "decimal";
                    } else if (info.getSqlType() == java.sql.Types.DOUBLE) {
                        type = "double";
                    } else if (info.getSqlType() == java.sql.Types.FLOAT) {
                        type = "float";
                    } else if (info.getSqlType() == java.sql.Types.INTEGER) {
                        type = "integer";
                    } else if (info.getSqlType() == java.sql.Types.JAVA_OBJECT) {
                        type = "java_object";
                    } else if (info.getSqlType() == java.sql.Types.LONGVARBINARY) {
                        type = "longvarbinary";
                    } else if (info.getSqlType() == java.sql.Types.LONGVARCHAR) {
                        type = "longvarchar";
                    } else if (info.getSqlType() == java.sql.Types.NUMERIC) {
                        type = "numeric";
                    } else if (info.getSqlType() == java.sql.Types.REAL) {
                        type = "real";
                    } else if (info.getSqlType() == java.sql.Types.SMALLINT) {
                        type = "smallint";
                    } else if (info.getSqlType() == java.sql.Types.TIME) {
                        type = "time";
                    } else if (info.getSqlType() == java.sql.Types.TIMESTAMP) {
                        type = "timestamp";
                    } else if (info.getSqlType() == java.sql.Types.TINYINT) {
                        type = "tinyint";
                    } else if (info.getSqlType() == java.sql.Types.VARBINARY) {
                        type = "varbinary";
                    } else if (info.getSqlType() == java.sql.Types.VARCHAR) {
                        type = "varchar";
                    }
                    // Built from getColumnName rather than from the node's user object.
                    setText(info.getColumnName() + " (" + type + ")");
                }
            }
        } else if (value instanceof SQLTableTreeNode) {
            setIcon(imageServer.getImageIcon("16x16/colored/leaf_table_16.png"));
        }

        // Returns the renderer itself, set up for this row; Swing paints it and reuses it for the
        // next row.
        return this;
    }

}
