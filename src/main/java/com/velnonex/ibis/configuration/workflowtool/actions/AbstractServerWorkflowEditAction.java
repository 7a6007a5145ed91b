/*
 * Base for workflow-tree edit actions, whose checks all work on the base tree's current selection.
 * Blocked state and checkout users come from a DiagramBlockedDetector built fresh on each query
 * from the selected workflow nodes. Other helpers test protection, whether a workflow of the same
 * name exists in the local tree, and management rights together with version blocking. In the
 * protection and local-existence checks, a named and typed folder of type "technical" is expanded
 * to its direct children. editNode does nothing at this level.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.utils.DiagramBlockedDetector;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractServerWorkflowEditAction extends EditTreeNodeAction<WorkflowTreeNode>
{

   public AbstractServerWorkflowEditAction(String name)
   {
      super(name);
   }

   @Override
   public void editNode(WorkflowTreeNode nodeToEdit) throws VelnonexException
   {
   }

   public boolean isNotBlocked()
   {
      return !getDetector().isBlocked();
   }

   public boolean isServerBlockDiagramOptionEnabled()
   {
      return getDetector().isServerBlockElementOptionEnabled();
   }

   public boolean isAtLeastOneDiagramCheckedOutByDifferentUser()
   {
      return getDetector().isAtLeastOneElementCheckedOutByDifferentUser();
   }

   /**
    * A new detector is built on every call, so each answer reflects the selection at that moment
    * and nothing is cached between queries.
    */
   protected DiagramBlockedDetector getDetector()
   {
      return new DiagramBlockedDetector(getWorkflows());
   }

   private List<I_Workflow> getWorkflows()
   {
      List<WorkflowTreeNode> diagramNodes = getSelectedNodes();

      List<I_Workflow> workflows = new ArrayList<>();
      for (WorkflowTreeNode diagramNode : diagramNodes)
      {
         // Only nodes for which isWorkflow is true add a workflow; folders and other nodes add
         // nothing to what the detector sees.
         if (diagramNode.isWorkflow())
         {
            workflows.add(diagramNode.getWorkflow());
         }
      }
      return workflows;
   }

   /**
    * @return selected nodes of the base tree
    */
   protected List<WorkflowTreeNode> getSelectedNodes()
   {
      return getBaseTree().getSelectedNodes();
   }

   protected boolean isProtectedWorkflowSelected()
   {
      for (WorkflowTreeNode node : getSelectedNodes())
      {
         I_Workflow workflow = node.getWorkflow();
         // A node with a workflow is judged by that workflow alone. A node without one counts only
         // when it has both a folder name and a folder type that are non-empty.
         if (workflow != null)
         {
            if (workflow.isProtected())
            {
               return true;
            }
         }
         else if (!node.getFolderName().isEmpty() && !node.getFolderType().isEmpty())
         {
            // Only the direct children of a "technical" folder are checked, not deeper
            // descendants, and each child is expected to carry a workflow because getWorkflow's
            // result is used directly.
            if (node.getFolderType().equals("technical"))
            {
               Iterator iter = node.children().asIterator();
               while (iter.hasNext())
               {
                  WorkflowTreeNode childNode = (WorkflowTreeNode) iter.next();
                  I_Workflow childWorkflow = childNode.getWorkflow();
                  if (childWorkflow.isProtected())
                  {
                     return true;
                  }
               }
            }
         }
      }
      return false;
   }

   protected String getFirstDifferentCheckoutUser()
   {
      // Returns the first checkout user for which isDifferentUser holds, in the detector's order,
      // or an empty string when there is none or the list is empty.
      List<String> checkoutUsers = getDetector().getSelectedCheckoutUsers();
      for (String checkoutUser : checkoutUsers)
      {
         // Builds another detector on each iteration, so the selection is read again for every
         // user checked.
         if (getDetector().isDifferentUser(checkoutUser))
         {
            return checkoutUser;
         }
      }
      return "";
   }

   protected boolean existsLocalNodes(List<WorkflowTreeNode> nodesToEdit)
   {
      for (WorkflowTreeNode nodeToEdit : nodesToEdit)
      {
         if (nodeToEdit.getWorkflow() != null)
         {
            if (existsLocalNode(nodeToEdit))
            {
               return true;
            }
         }
         else if (!nodeToEdit.getFolderName().isEmpty() && !nodeToEdit.getFolderType().isEmpty())
         {
            if (nodeToEdit.getFolderType().equals("technical"))
            {
               Iterator iter = nodeToEdit.children().asIterator();
               while (iter.hasNext())
               {
                  WorkflowTreeNode node = (WorkflowTreeNode) iter.next();
                  if (existsLocalNode(node))
                  {
                     return true;
                  }
               }
            }
         }
      }
      return false;
   }

   protected boolean existsLocalNode(WorkflowTreeNode nodeToEdit)
   {
      // Matches by workflow name only: any node with that name in the local tree counts as a local
      // copy, whatever its content.
      String workflowName = nodeToEdit.getWorkflow().getName();
      return getLocalWorkflowTree().getWorkflowTreeNode(workflowName) != null;
   }

   protected static BaseWorkflowTree getLocalWorkflowTree()
   {
      return BasePanel.getWorkflowPanel().getLocalWorkflowTree();
   }

   protected boolean canEditNodes()
   {
      List<WorkflowTreeNode> nodes = getSelectedNodes();
      // An empty selection is never editable.
      if (!nodes.isEmpty())
      {
         for (WorkflowTreeNode node : nodes)
         {
            // Every selected node must pass. The first node without management rights rejects the
            // whole selection.
            if (!BaseWorkflowTree.hasCurrentUserManagementRightsForNode(node))
            {
               return false;
            }
            if (node.isNodeWithWorkflowData())
            {
               // A version node is editable only if its parent workflow is not blocked. Other
               // nodes with workflow data pass after the rights check, and nodes without workflow
               // data reject the selection.
               if (node.isWorkflowVersion())
               {
                  WorkflowTreeNode parent = (WorkflowTreeNode) node.getParent();
                  DiagramBlockedDetector detector = new DiagramBlockedDetector(parent.getWorkflow());
                  if (detector.isBlocked())
                  {
                     return false;
                  }
               }
            }
            else
            {
               return false;
            }
         }
         return true;
      }
      else
      {
         return false;
      }
   }
}
