/*
 * Base Swing tree node for SQLTableTree's root, table and placeholder nodes, and for its column
 * nodes.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.utils.IBISTracer;

import javax.swing.tree.DefaultMutableTreeNode;

public class SQLTableTreeNode extends DefaultMutableTreeNode {

    static IBISTracer Tracer = IBISTracer.getTracer( SQLTableTreeNode.class );

    public SQLTableTreeNode(Object userObject) {
        super(userObject);
    }

}
