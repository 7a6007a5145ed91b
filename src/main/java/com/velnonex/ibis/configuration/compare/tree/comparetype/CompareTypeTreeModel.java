/*
 * Model for the compare type tree. Its root is obtained from the shared factory under the key
 * "compareTypes", and the model does not ask nodes whether they allow children.
 */
package com.velnonex.ibis.configuration.compare.tree.comparetype;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;

public class CompareTypeTreeModel extends AbstractBaseTreeModel<CheckBoxTreeNode> {


    public CompareTypeTreeModel() {
        super(CompareTypeTreeNodeFactory.getInstance("compareTypes", BasePanel.getLangString("compare.type")), false);
    }

    @Override
    protected Class<CheckBoxTreeNode> getNodeClass() {
        return CheckBoxTreeNode.class;
    }
}
