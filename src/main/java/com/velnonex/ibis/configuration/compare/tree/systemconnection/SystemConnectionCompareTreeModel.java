/*
 * Binds the generic base tree model to SystemConnectionTreeNode, the class that getNodeClass
 * reports to the base.
 */
package com.velnonex.ibis.configuration.compare.tree.systemconnection;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;

public class SystemConnectionCompareTreeModel extends AbstractBaseTreeModel<SystemConnectionTreeNode> {

    /**
     * The no-argument form starts with an empty root that has no user object but allows children;
     * SystemConnectionCompareTree uses this form.
     */
    public SystemConnectionCompareTreeModel() {
        super(new SystemConnectionTreeNode(null, true));
    }

    public SystemConnectionCompareTreeModel(SystemConnectionTreeNode rootNode) {
        super(rootNode);
    }

    public SystemConnectionCompareTreeModel(SystemConnectionTreeNode root, boolean asksAllowsChildren) {
        super(root, asksAllowsChildren);
    }

    @Override
    protected Class<SystemConnectionTreeNode> getNodeClass() {
        return SystemConnectionTreeNode.class;
    }
	
}
