/*
 * The tree model for the scheduler manager compare tree. It has an unnamed root node that the tree
 * appends its group nodes to. It also reports SchedulerManagerCompareTreeNode as its node class to
 * the base model.
 */
package com.velnonex.ibis.configuration.compare.tree.schedulermanager;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;

public class SchedulerManagerCompareTreeModel extends AbstractBaseTreeModel<SchedulerManagerCompareTreeNode>{

    /**
     * call the superclass-constructor
     *
     */
    public SchedulerManagerCompareTreeModel() {
        // The root's name is null, and the second argument is passed as true.
        super(new SchedulerManagerCompareTreeNode(null, true));
    }

    /**
     * Return class
     */
    @Override
    protected Class<SchedulerManagerCompareTreeNode> getNodeClass() {
        return SchedulerManagerCompareTreeNode.class;
    }
}
