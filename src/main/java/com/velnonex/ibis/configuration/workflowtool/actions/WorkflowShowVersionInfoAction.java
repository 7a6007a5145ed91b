/*
 * Opens a WorkflowVersionDialog for the single workflow version selected in the server workflow
 * tree. canPerform enables the action only when exactly one node is selected, and canUseAction
 * only when every selected node reports itself as a workflow version. perform casts the selection
 * to WorkflowVersionTreeNode and relies on those two conditions holding.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowVersionDialog;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowVersionTreeNode;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;

public class WorkflowShowVersionInfoAction extends AbstractToolsetAction{
    
    /**
     * Tree whose current selection drives both checks and the dialog that perform opens.
     */
    private final ServerWorkflowTree workflowTree;

    public WorkflowShowVersionInfoAction (ServerWorkflowTree workflowTree) {
        // The action label is looked up by language key, so it follows the suite's current
        // language.
        super (BasePanel.getLangString("ShowVersionInformation"));
        
        this.workflowTree = workflowTree;
    }


    private ServerWorkflowTree getWorkflowTree () {
        return workflowTree;
    }


    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt.event.ActionEvent)
     */
    @Override
    public void perform (ActionEvent e) throws VelnonexException {
        // The cast throws ClassCastException if the selected node is not a
        // WorkflowVersionTreeNode; a null selection passes the cast and goes on to the dialog
        // constructor.
        final WorkflowVersionTreeNode workflowVersionTreeNode = (WorkflowVersionTreeNode)getWorkflowTree().getSelectedNode();
        
        // create versioning dialog
        final WorkflowVersionDialog workflowVersionDialog = new WorkflowVersionDialog (getWorkflowTree(), workflowVersionTreeNode);
        workflowVersionDialog.pack ();
        workflowVersionDialog.pack ();
        // This runs after pack so the dialog's size is known, which lets Swing centre it over its
        // owner window.
        workflowVersionDialog.setLocationRelativeTo (workflowVersionDialog.getOwner ());
        workflowVersionDialog.setVisible(true);
    }
    
    
    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#canPerform()
     */
    @Override
    public boolean canPerform () {
        if (super.canPerform()) {
            // With zero or several selected nodes the action is disabled, even when the base
            // checks pass.
            return getWorkflowTree ().getSelectedNodeCount () == 1;
        } else {
            return false;
        }
    }
    
    
    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#canUseAction()
     */
    @Override
    public boolean canUseAction () {
        if ( super.canUseAction () ) {
            // An empty selection yields true because the loop never runs; the first node that is
            // not a version returns false.
            final List<WorkflowTreeNode> selectedNodes = getWorkflowTree().getSelectedNodes ();
            for ( WorkflowTreeNode workflowTreeNode : selectedNodes ) {
                if ( ! workflowTreeNode.isWorkflowVersion () ) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
