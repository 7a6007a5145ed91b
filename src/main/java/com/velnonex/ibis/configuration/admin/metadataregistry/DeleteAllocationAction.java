/*
 * Deletes the allocation nodes selected in an allocation tree, which a subclass supplies through
 * getAllocationTree. The selection is filtered down to AllocationTreeNode instances. That filtered
 * list both enables the action and becomes the set handed to the base delete logic, so diagram
 * object nodes in a mixed selection are never deleted.
 */
package com.velnonex.ibis.configuration.admin.metadataregistry;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.util.List;
import java.util.Vector;

public abstract class DeleteAllocationAction extends DeleteTreeNodesAction<DiagramObjectTreeNode> {

  public DeleteAllocationAction() {
    super(BasePanel.getLangString("PropertyAllocationTreeDeleteAllocation"));
  }

  @Override
  public boolean canPerform(){
    // Enabled only when the base action permits it and at least one selected node is an
    // allocation; a selection made up only of diagram object nodes disables the action.
    if(super.canPerform()){
      return !getSelectedAllocations().isEmpty();
    }
    //no superclass rights
    return false;
  }

  @Override
  protected List<DiagramObjectTreeNode> getNodesToDelete() {
    return getSelectedAllocations();
  }

  private List<DiagramObjectTreeNode> getSelectedAllocations(){
    List<DiagramObjectTreeNode> allocations = new Vector<DiagramObjectTreeNode>();
    List<DiagramObjectTreeNode> selectedNodes = getBaseTree().getSelectedNodes();
    for(DiagramObjectTreeNode selectedNode : selectedNodes){
      if(selectedNode instanceof AllocationTreeNode){
        allocations.add(selectedNode);
      }
    }
    return allocations;
  }

  @Override
  public String getDeleteQuestion() {
    // Counts every selected node, not only allocations. For example, selecting one allocation
    // together with its diagram object node gives a count of 2 and shows the plural question.
    if(getAllocationTree().getSelectedNodeCount() > 1){
      return getLangString("PropertyAllocationTreeAskDeleteAllocations");
    } else {
      return getLangString("PropertyAllocationTreeAskDeleteAllocation");
    }
  }

  @Override
  public AbstractBaseTree<DiagramObjectTreeNode>  getBaseTree() {
    return getAllocationTree();
  }

  public abstract AllocationTree getAllocationTree();
}
