/*
 * Checkbox tree of the server workflows visible to the current user, the user's group and super
 * group. Clicks on a node's checkbox are handled by a mouse listener and drawn by
 * DiagramsTreeNodeRenderer. The model gets a leaf filter and a diagram type filter before the
 * workflows are loaded. The type filter first asks canShowTreeNode, a hook subclasses override to
 * hide nodes.
 */
package com.velnonex.ibis.configuration.wizards.exports.labels.diagram;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeMouseListener;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.DiagramTypesFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.TreeFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeModel;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnectorTree;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import javax.swing.tree.DefaultMutableTreeNode;

public class DiagramsTree extends BaseWorkflowTree {

    public DiagramsTree(String compName) {
        super(compName);
        setSingleSelection();
        this.addMouseListener(new CheckBoxTreeMouseListener(this));
        this.setCellRenderer(new DiagramsTreeNodeRenderer());
        WorkflowTreeModel tm = getTM();
        tm.setLeafFilter(new WorkflowConnectorTree.WorkflowsLeafFilter());

        tm.setFilter(getDiagramFilter());
        this.setServerWorkflowsToTree(CurrentUser.getName(), CurrentUser.getGroup(), CurrentUser.getSuperGroup());
    }

    /**
     * The accepted types come from StringUtil.remainder over the listed type names and
     * I_Workflow.ALL_TYPES. A node must first pass canShowTreeNode and then the type check.
     */
    public TreeFilter getDiagramFilter() {
        return new DiagramTypesFilter(StringUtil.remainder(
                new String[] { "bpd", "organigram", "processmap",
                        "constraintsdiagram", "systemdiagram" }, I_Workflow.ALL_TYPES)) {

            @Override
            public boolean accepts(DefaultMutableTreeNode treeNode) {
                if (!DiagramsTree.this.canShowTreeNode(treeNode)) {
                    return false;
                }
                return super.accepts(treeNode);
            };
        };
    }

    /**
     * Base hook only rejects null; subclasses such as the one in ChooseDiagramsPanel add their own
     * conditions.
     */
    protected boolean canShowTreeNode(DefaultMutableTreeNode treeNode) {
        return treeNode != null;
    }

    @Override
    public String getComponentName() {
        return "Diagrams";
    }
}
