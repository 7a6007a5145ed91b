/*
 * Opens the compare wizard for the node a subclass reports as selected. The node is described by
 * name, group, owner, type and version, as far as its kind provides them, and fields it does not
 * supply stay null. Subclasses supply both the single selected node and the full selection, and
 * the full selection is passed to the wizard too.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.compare.CompareInputData;
import com.velnonex.ibis.configuration.compare.wizard.LaunchCompareWizardAction;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowGroupTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTypeTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowVersionTreeNode;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.ActionEvent;
import java.util.List;

public abstract class CompareTargetDiagramAction extends AbstractToolsetAction {

 public CompareTargetDiagramAction() {
   super(BasePanel.getLangString("OpenCompareVelnonexConfig"));
 }

 @Override
 public void perform(ActionEvent event) throws VelnonexException {
   final WorkflowTreeNode selectedNode = getSelectedTreeNode();
   // Dereferences the selected node, so perform depends on the non-null selection that canPerform
   // checks.
   final String diagramsUser = getUserOrUserGroup(selectedNode);
   String diagramsGroup = null;
   String diagramName = null;
   String diagramsType = null;
   String diagramVersion = null;

   // Each branch fills only what its node kind provides. A workflow gives name, group and type; a
   // group gives group and type; a type folder gives only the type; a version node gives version,
   // type and workflow name.
   if (selectedNode instanceof ServerWorkflowTreeNode) {
     final I_Workflow wf = selectedNode.getWorkflow();
     diagramName = wf.getName();
     diagramsGroup = wf.getGroup().getName();
     diagramsType = wf.getType();

   } else if (selectedNode instanceof WorkflowGroupTreeNode) {
     diagramsGroup = ((WorkflowGroupTreeNode) selectedNode).getWorkflowGroup().getName();
     diagramsType = selectedNode.getFolderType();

   } else if (selectedNode instanceof WorkflowTypeTreeNode) {
     diagramsType = selectedNode.getFolderType();

   } else if (selectedNode instanceof WorkflowVersionTreeNode) {
     diagramVersion = selectedNode.getVersion();
     diagramsType = selectedNode.getFolderType();
     diagramName = selectedNode.getWorkflow().getName();
   }
   List<WorkflowTreeNode> treeNodes = getSelectedTreeNodes();
   
   final CompareInputData input = new CompareInputData();
   input.setCompareType("diagramsinfo");
   input.setCompareName(diagramName);
   input.setCompareGroup(diagramsGroup);
   input.setCompareUser(diagramsUser);
   input.setModelType(diagramsType);
   input.setModelVersion(diagramVersion);
   input.setTreeNodes(treeNodes);


   // The wizard receives the same event this action was performed with.
   LaunchCompareWizardAction compareAction = new LaunchCompareWizardAction(input);
   compareAction.actionPerformed(event);
 }

/**
 * Uses the user name when StringUtil.isSet accepts it and falls back to the user group otherwise.
 */
private String getUserOrUserGroup(WorkflowTreeNode selectedNode) {
 if (StringUtil.isSet(selectedNode.getUser())) return selectedNode.getUser();
 else return selectedNode.getUserGroup();
}

/**
 * Needs a selected node that is neither a workflow version nor a tag.
 */
@Override
 public boolean canPerform() {
   return super.canPerform()
          && getSelectedTreeNode() != null
          && !getSelectedTreeNode().isWorkflowVersion()
          && !getSelectedTreeNode().isWorkflowTag();
 }
 
 public abstract List<WorkflowTreeNode> getSelectedTreeNodes();
 public abstract WorkflowTreeNode getSelectedTreeNode();

}
