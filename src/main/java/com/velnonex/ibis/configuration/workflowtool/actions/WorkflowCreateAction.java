/*
 * Creates a new diagram from a workflow tree through the new-diagram wizard and adds it to the
 * local tree. The diagram type comes from the selected node's folder type or, if that is unset,
 * from the children of the node selected in the tree tab currently shown. The default group also
 * comes from the selected node. Default metadata for the type is put into the dialog model before
 * the wizard opens and is stripped from the created workflow's metadata afterwards. createWorkflow
 * is static, so it can run without an instance of this action.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.wizards.diagrams.DiagramWizardFactory;
import com.velnonex.ibis.configuration.wizards.diagrams.NewDiagramWizard;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.LocalWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.MetadataManagerHelper;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.NoSuchElementException;

/**
 * Action that creates a workflow
 * in a tree.
 * 
 */
public class WorkflowCreateAction extends AppendTreeNodeAction<WorkflowTreeNode> {

	private static final IBISTracer TRACER = IBISTracer.getTracer(WorkflowCreateAction.class);
	
	private final AbstractBaseTree<WorkflowTreeNode> workflowTree;
	
	public WorkflowCreateAction(AbstractBaseTree<WorkflowTreeNode> workflowTree) {
	  super(BasePanel.getLangString("NewWorkflow"));
	  this.workflowTree = workflowTree;
  }
  
  @Override
  public boolean canPerform() {
    // Needs exactly one selected node, and the current user must have create rights for it.
    return super.canPerform()
      && getBaseTree().getSelectedNodes().size() == 1
      && BaseWorkflowTree.hasCurrentUserCreateRightsForNode(getBaseTree().getSelectedNode());
  }

  @Override
  public AbstractBaseTree<WorkflowTreeNode> getBaseTree() {
    return workflowTree;
  }

  @Override
  protected WorkflowTreeNode createNewNode() throws VelnonexException {
    // The wizard adds the new node to the local tree itself, so this method returns no node.
    createWorkflow(getBaseTree().getSelectedNode(), true);
    return null;
  }
  
  /**
   * A null node gives an empty group, and a node holding workflow data gives its workflow's group.
   * For a group folder, the group of the first child is used when that child is a local workflow
   * node; otherwise the folder name is used. This includes an empty folder, where getFirstChild
   * throws and the exception is swallowed.
   */
  private static TranslatableText getDefaultWorkflowGroup(WorkflowTreeNode workflowTreeNode) {
    if (workflowTreeNode == null) {
      return new TranslatableText("");
    }
    else if (workflowTreeNode.isNodeWithWorkflowData()) {
      return workflowTreeNode.getWorkflow().getGroup().getTranslatableName();
    }
    else if (workflowTreeNode.isWorkflowGroupFolder()) {
      try {
        Object child = workflowTreeNode.getFirstChild();
        if(child instanceof LocalWorkflowTreeNode) {
          return ((LocalWorkflowTreeNode)child).getWorkflow().getGroup().getTranslatableName();
        }
      }
      catch(NoSuchElementException ex) {}
      return new TranslatableText(workflowTreeNode.getFolderName());
    }
    return new TranslatableText(workflowTreeNode.getFolderName());
  }
  
  private static String getWorkflowType(WorkflowTreeNode workflowTreeNode) {
    if (workflowTreeNode != null && StringUtil.isSet(workflowTreeNode.getFolderType())) {
      return workflowTreeNode.getFolderType();
    }
    return null;
  }
  
  /**
   * Looks at the children of the node selected in whichever tree tab is showing. A child of type
   * technical wins wherever it sits; otherwise the first child with a set folder type is used. For
   * children typed none, business, technical the result is technical; for none, business, other it
   * is business. A node without children gives null.
   */
  private static String getDefaultWorkflowType() {
    WorkflowTreeNode selectedNode = null;
    if (BasePanel.getWorkflowPanel().isLocalWorkflowTreeTabbedPaneSelected()) {
      selectedNode = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectedNode();
    }
    else {
      selectedNode = BasePanel.getWorkflowPanel().getServerWorkflowTree().getSelectedNode();
    }
    if (selectedNode.getChildCount() == 0) {
      return null;
    }
    String defaultType = null;

    //if already at least one technical diagram exists -> use this as the default
    for (int i = 0; i < selectedNode.getChildCount(); i++) {
      WorkflowTreeNode wfTreeNode = (WorkflowTreeNode) selectedNode.getChildAt(i);
      if ("technical".equals(wfTreeNode.getFolderType())) {
        return "technical";
      }
      else if (defaultType == null && StringUtil.isSet(wfTreeNode.getFolderType())) {
        defaultType = wfTreeNode.getFolderType();
      }
    }
    return defaultType;
  }

  public static WorkflowTreeNode createWorkflow(WorkflowTreeNode workflowNode, boolean switchToDiagramEditor) {
    // On a server with a runtime license the user is told that diagrams cannot be created, and
    // nothing is created.
    if (CurrentUser.isOnServerWithRuntimeLicense()) {
      IBISMessage.getInstance().showInformation(BasePanel.getLangString("RuntimeLicense.Diagrams.NoCreate"));
      return null;
    }
    String workflowTypeToUse;
    boolean defaultWorkflowTypeUsed = false;
    workflowTypeToUse = getWorkflowType(workflowNode);
    // Only when the given node has no folder type is the type derived from the tree, and that case
    // is flagged for the wizard.
    if (workflowTypeToUse == null) {
      workflowTypeToUse = getDefaultWorkflowType();
      defaultWorkflowTypeUsed = true;
    }

    // Without any type, the method returns null without opening the wizard or telling the user.
    if (StringUtil.isNotSet(workflowTypeToUse)) {
      return null;
    }

    MapProperty metadata = new MapProperty();
    MetadataManagerHelper.applyDefaultMetadata(MetadataManagerHelper.getDiagramObjectTypeWorkflow(workflowTypeToUse), metadata);
    
    WorkflowDialogModel model = new WorkflowDialogModel(
        workflowTypeToUse);
    model.setWorkflowGroup(new TranslatableText(getDefaultWorkflowGroup(workflowNode)));
    model.setMetadata(metadata);
    try {
      NewDiagramWizard wizard = DiagramWizardFactory.createNewInstance(model);
      wizard.setUseDefaultWorkflowType(defaultWorkflowTypeUsed);
      wizard.initializeAndOpenWizard();
      // A cancelled or unfinished wizard creates nothing and gives null.
      if (!wizard.finished()) {
        return null;
      }
      WorkflowTreeNode newWorkflowNode = wizard.addDiagramToLocalTree(wizard.getNewWorkflow());
      // Strips the default metadata for this type, which was applied to the model before the
      // wizard, from the new workflow's metadata.
      MetadataManagerHelper.removeDefaultMetadata(MetadataManagerHelper
          .getDiagramObjectTypeWorkflow(workflowTypeToUse), newWorkflowNode.getWorkflow().getMetadata());
      if (switchToDiagramEditor) {
        // All local workflows are saved before the new diagram is opened in the editor. It is
        // taken from the local tree, since showServerWorkflow is passed as false.
        BasePanel.getWorkflowPanel().saveAllLocalWorkflows(true);
        BasePanel.getWorkflowPanel().showWorkflow(newWorkflowNode, false, true, true, null);
      }
      return newWorkflowNode;
    }
    catch (VelnonexException e) {
      // A wizard failure is traced and reported under WorkflowCreation, and null is returned as
      // for a cancelled wizard.
      TRACER.warn("createWorkflow()", e);
      InstantMessagingDialog.addToolsetException("WorkflowCreation", e);
    }
    return null;
  }
  
  
}
