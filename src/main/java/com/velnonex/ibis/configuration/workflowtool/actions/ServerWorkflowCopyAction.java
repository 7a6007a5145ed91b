/*
 * Copies one selected server workflow. perform refuses protected workflows. copyEntries clones the
 * workflow and opens a copy wizard prefilled with the source metadata plus defaults. Once the
 * wizard finishes, it removes the defaults, restores the source properties and, for technical
 * workflow wizards, copies schemas, WSDLs, partner links and correlation sets.
 * copyWorkflowToServer then serializes the copy to XML, sends it through the blocking client,
 * refreshes pending events and shows the new node. canPerform allows all this only when exactly
 * one workflow node is selected and the user has management rights for it.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.CopyTreeNodesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.wizards.diagrams.AbstractEditDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.DiagramWizardFactory;
import com.velnonex.ibis.configuration.wizards.diagrams.twf.EditTechnicalWorkflowWizard;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.MetadataManagerHelper;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflow;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;

import java.awt.event.ActionEvent;
import java.util.List;

public class ServerWorkflowCopyAction extends CopyTreeNodesAction<WorkflowTreeNode> {

  private static final IBISTracer TRACER = IBISTracer.getTracer(ServerWorkflowCopyAction.class);
  /**
   * Tree given to the constructor; getBaseTree returns it, so the inherited selection and
   * enablement logic works on this tree.
   */
  private final ServerWorkflowTree serverWorkflowTree;

  public ServerWorkflowCopyAction(ServerWorkflowTree serverWorkflowTree) {
    super(BasePanel.getLangString("CopyWorkflow"));
    this.serverWorkflowTree = serverWorkflowTree;
  }

  @Override
  public AbstractBaseTree<WorkflowTreeNode> getBaseTree() {
    return this.serverWorkflowTree;
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    // Only the single selected node is checked for protection; canEdit limits the selection to one
    // node, so it is the same node copyEntries uses.
    WorkflowTreeNode workflowTreeNode = getBaseTree().getSelectedNode();
    I_Workflow oldWorkflow = workflowTreeNode.getWorkflow();
    if (oldWorkflow.isProtected()) {
      IBISMessage.getInstance().showInformation(this.getLangString("RuntimeLicense.ProtectedDiagram.NoCopy"));
      return;
    }
    copyEntries(getBaseTree().getSelectedNodes());
  }

  private void copyEntries(List<WorkflowTreeNode> nodesToCopy) {
    // we will only copy a single workflow
    WorkflowTreeNode workflowTreeNode = nodesToCopy.get(0);
    I_Workflow oldWorkflow = workflowTreeNode.getWorkflow();
    String oldWFType = oldWorkflow.getType();

    // Defaults are applied to the map returned by copy(), and that map, not the workflow's own
    // metadata object, is what the wizard receives.
    MapProperty oldMetadata = oldWorkflow.getMetadata().toMapProperty().copy();

    MetadataManagerHelper.applyDefaultMetadata(MetadataManagerHelper.getDiagramObjectTypeWorkflow(oldWFType),
        oldMetadata);
    // The cast requires a DefaultWorkflow; any other I_Workflow implementation throws
    // ClassCastException here. A null clone ends the copy with no message.
    I_Workflow copiedWorkflow = (I_Workflow) ((DefaultWorkflow) oldWorkflow).clone();
    if (copiedWorkflow == null) {
      return;
    }
    try {
      WorkflowDialogModel model = new WorkflowDialogModel(copiedWorkflow);
      // The factory chooses the wizard class for the model; the instanceof check below depends on
      // which class it returns.
      AbstractEditDiagramWizard wizard = DiagramWizardFactory.createCopyInstance(model);
      // The wizard starts with a copy of the source workflow's metadata, with defaults applied.
      wizard.getWorkflowModel().setMetadata(oldMetadata);
      wizard.initializeAndOpenWizard();
      // A cancelled wizard ends the copy before anything is sent to the server.
      if (!wizard.finished()) {
        return;
      }
      // The defaults only prefill the wizard; they are taken back out of the copy's metadata.
      MetadataManagerHelper.removeDefaultMetadata(MetadataManagerHelper.getDiagramObjectTypeWorkflow(oldWFType),
          copiedWorkflow.getMetadata());

      // Properties are set from the source after the wizard has run, so the copy ends with the
      // source's property values.
      copiedWorkflow.getProperties().setProperties(oldWorkflow.getProperties().copy());
      // Technical workflows also get schemas, WSDLs, partner links and correlation sets from the
      // source, and their test case infos are emptied.
      if (wizard instanceof EditTechnicalWorkflowWizard) {
        copyWorkflowSchemaWSDLAndPartnerLink(oldWorkflow, copiedWorkflow);
        if (copiedWorkflow.hasTestCaseInfos()) {
          copiedWorkflow.getTestCaseInfos().clear();
        }
        copiedWorkflow.setCorrelationSets(oldWorkflow.getCorrelationSets().copy());
      }
    }
    catch (VelnonexException ex) {
      // A failure in any of the wizard steps is logged and shown by its error key, and the
      // workflow is not sent.
      TRACER.warn("copyWorkflow()", ex);
      IBISMessage.getInstance().showErrorByKey(getBaseTree(), ex.getErrorKey());
      return;
    }
    // Reached only after a finished wizard with no exception; the source workflow's name travels
    // with the copy.
    copyWorkflowToServer(copiedWorkflow, workflowTreeNode, oldWorkflow.getName());
  }

  @Override
  public boolean canPerform() {
    return super.canPerform() && canEdit();
  }

  /**
   * Checks if the copy operation can be performed. <br/>
   * A copy is executable if only one workflow is selected inside the server workflow tree and the current user has
   * management rights for it.
   *
   * @return whether the node(s) can be operated
   */
  private boolean canEdit() {
    // The count is checked first so that getSelectedNode refers to the only selected node.
    if (getBaseTree().getSelectedNodeCount() == 1) {
      WorkflowTreeNode node = getBaseTree().getSelectedNode();
      return ( ( node.isWorkflow() )
          && BaseWorkflowTree.hasCurrentUserManagementRightsForNode(node));
    }
    else {
      return false;
    }
  }

  private void copyWorkflowSchemaWSDLAndPartnerLink(I_Workflow src, I_Workflow trg) {
    // Order matters: the schema copy's XSD locator feeds the WSDL copy, whose result in turn feeds
    // the partner link copy.
    WorkflowSchemas wfSchemasCopy = src.getSchemas().copy();
    trg.setSchemas(wfSchemasCopy);
    WorkflowWSDLs wfWSDLsCopy =
        src.getWsdls().copy(wfSchemasCopy.getXsdLocator());
    trg.setWsdls(wfWSDLsCopy);
    trg.setPartnerLinks(src.getPartnerLinks().copy(wfWSDLsCopy));
  }

  private void copyWorkflowToServer(I_Workflow workflowToCopy, WorkflowTreeNode workflowcopiedWorkflowNode,
      String oldWorkflowName) {
    I_IBISClientInterface blockingInstance = IBISClient.getBlockingInstance();
    // Without a blocking client nothing is sent and the tree is not refreshed either.
    if (blockingInstance != null) {
      String userName = workflowcopiedWorkflowNode.getUser();
      String userGroupName = workflowcopiedWorkflowNode.getUserGroup();
      // The node wraps the copied workflow but keeps the user and user group of the source node.
      WorkflowTreeNode oldWorkflowNode = new ServerWorkflowTreeNode(userName, userGroupName, workflowToCopy);

      try {
        // serialize the workflow to xml
        String wfXmlAsString = IBISUtilsHandler.readStream(BasePanel.getWorkflowPanel()
            .getServerWorkflowAsXML(oldWorkflowNode))
            .toString(ServerConfiguration.getServerEncoding());
        // ok, let's write this into the blocking client.
        blockingInstance.createObject(CurrentUser.getName(), oldWorkflowName,
            "copy_workflow###" + CurrentUser.getClientUID(), wfXmlAsString);
      }
      catch (Exception ex) {
        TRACER.error("Could not copy the workflow on the server.", ex);
        // A VelnonexException whose message contains the renamed-modules key is shown as a warning
        // rather than an error; every failure is still logged as an error first.
        if (ex instanceof VelnonexException
            && ex.getMessage().contains("CopyWorkflowWarningRenamedModules")) {
          if (TRACER.isDebugEnabled()) {
            TRACER.debug("ex.getErrorKey() = " + ((VelnonexException) ex).getErrorKey());
          }
          IBISMessage.getInstance().showWarning(((VelnonexException) ex).getFormattedMessageForLog(),
              getLangString("Warning"));
        }
        else {
          IBISMessage.getInstance().showError(ex);
        }
      }
      finally {
        // wait for the refresh to finish
        IBISEventWorkerThread.getInstance().getEventsImmediately();
        // now we can safely show the tree node!
        BasePanel.getWorkflowPanel().getServerWorkflowTree().showTreeNode(workflowToCopy.getName());
      }
    }
  }
}
