/*
 * Implements the edit action of the server workflow tree: it copies server diagrams into the local
 * workflow tree so they can be edited, and registers the current user as their editor on the
 * server. perform checks for protected diagrams and for checkouts by other users, then picks
 * either the selected nodes or their active-tag versions. editWorkflowTreeNodes asks before
 * overwriting existing local copies and hands the final list to EditWorkflowActionRunnable inside
 * a ProgressDialog. That runnable clones each workflow, makes the server call, and adds the clone
 * to the local tree on the Swing event thread. Afterwards the server birdview setting of the first
 * diagram is copied into the local birdview map.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.servercalls.SetEditorOnDiagramServerCall;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.BODBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.BPDBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.OrganizationBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.ProcessMapBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.SystemDiagramBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.WorkflowBirdviewOptions;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.dialogs.diagram.AbstractDiagramListDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.utils.LastEditorUserNameExtractor;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflow;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Works on the selection of the server tree passed to the constructor, and only on that tree,
 * which getBaseTree returns.
 */
public class ServerWorkflowEditAction extends AbstractServerWorkflowEditAction {

  private final static IBISTracer Tracer = IBISTracer.getTracer(ServerWorkflowEditAction.class);

  /**
   * perform matches this value against the end of the action command; any command ending with it
   * keeps the local editor from being shown.
   */
  public final static String SHOW_SERVER_EDITOR = "ShowServerEditor";
  public final static String SHOW_LOCAL_EDITOR = "ShowLocalEditor";

  /**
   * perform matches this value against the start of the action command. For example,
   * "TAGShowServerEditor" edits the active-tag versions and does not show the local editor, while
   * "ShowLocalEditor" edits the plain selection and does show it.
   */
  public final static String USE_TAG_VERSION = "TAG";

  private final ServerWorkflowTree serverWorkflowTree;

  /**
   * Runs inside a ProgressDialog, one progress step per node to edit. It performs the server call
   * and the local copy for each node, then optionally opens the local copy.
   */
  private static class EditWorkflowActionRunnable extends ProgressDialogRunnable {

    private final List<WorkflowTreeNode> treeNodesToEdit;
    /**
     * The local node to open when it is already known before the run, otherwise null. When it is
     * null, the first local node added during the run is used.
     */
    private final WorkflowTreeNode localTreeNodeToSelect;
    private final boolean showLocalEditor;

    public EditWorkflowActionRunnable(List<WorkflowTreeNode> nodesToEdit, WorkflowTreeNode localTreeNodeToSelect, boolean showLocalEditor) {
      treeNodesToEdit = nodesToEdit;
      this.localTreeNodeToSelect = localTreeNodeToSelect;
      this.showLocalEditor = showLocalEditor;
    }

    /**
     * The step count equals the number of nodes, matching the one setNextStep/setNextStepFinished
     * pair that editDiagrams makes per node.
     */
    public int getMaximumStepSize() {
      return treeNodesToEdit.size();
    }

    /**
     * Any VelnonexException ends the run after an error message; no node is opened in that case.
     */
    public void startProgress() {

      //Make sure all prior events are done
      IBISEventWorkerThread.getInstance().processServerEventsSynchronously();

      try {

        // Without a preset node, this returns the first node added to the local tree. It stays
        // null if nothing was edited and no local node was preset.
        WorkflowTreeNode localWorkflowTreeNode = editDiagrams(localTreeNodeToSelect);

        if (localWorkflowTreeNode != null && showLocalEditor) {
          switchToLocalWorkflowTreeNode(localWorkflowTreeNode);
        }

      } catch (VelnonexException e) {
        Tracer.error("startProgress()", e);
        IBISMessage.getInstance().showError(BasePanel.getWorkflowPanel(), e);
      }
    }

    /**
     * Nodes are handled in list order. An exception thrown part way through leaves the earlier
     * nodes registered on the server and copied locally, and skips the rest.
     */
    private WorkflowTreeNode editDiagrams(WorkflowTreeNode localTreeNodeToSelect) throws VelnonexException {

      WorkflowTreeNode localWorkflowTreeNode = localTreeNodeToSelect;

      I_IBISClientInterface client = IBISClient.getNonBlockingInstance();
      for (WorkflowTreeNode nodeToEdit : treeNodesToEdit) {

        final I_Workflow workflow = nodeToEdit.getWorkflow();
        // The clone, not the server workflow itself, is what gets added to the local tree. The
        // cast assumes every node holds a DefaultWorkflow.
        final I_Workflow workflowClone = (I_Workflow) ((DefaultWorkflow) nodeToEdit.getWorkflow()).clone();

        //Check if workflow could be loaded properly
        if (((DefaultWorkflow) nodeToEdit.getWorkflow()).isOutOfMemoryError()) {
          throw new VelnonexException("OutOfMemoryError");
        }
        if (workflowClone == null) {
          throw new VelnonexException("Cloning of workflow failed");
        }

        // Reports the node's name as the current step before the slow server call, so the dialog
        // shows which diagram is being processed.
        this.setNextStep(workflow.getName());

        //Store the user that uses the server diagram
        setWorkflowCheckoutUserOnServer(nodeToEdit, client);

        //Add a workflow tree node for the produced workflow.
        WorkflowTreeNode treeNode = addLocalWorkflowNode(workflowClone);
        // Only the first successful addition is kept. addLocalWorkflowNode returns null when the
        // event-thread hand-off fails, so a failed node simply does not become the selection.
        if (localWorkflowTreeNode == null && treeNode != null) {
          localWorkflowTreeNode = treeNode;
        }
        this.setNextStepFinished();
      }

      return localWorkflowTreeNode;
    }

    /**
     * Returns the user name read from the server's response, or an empty string without any server
     * call when no non-blocking client is available. editDiagrams discards the returned name.
     */
    private String setWorkflowCheckoutUserOnServer(WorkflowTreeNode diagramNode, I_IBISClientInterface client) throws VelnonexException {
      if (client != null) {

        SetEditorOnDiagramServerCall call = new SetEditorOnDiagramServerCall(diagramNode.getWorkflow());
        call.send();
        return extractUserNameFromCheckoutResponse(call.getResult());
      }
      return "";
    }

    private String extractUserNameFromCheckoutResponse(String response) {

      LastEditorUserNameExtractor extractor = new LastEditorUserNameExtractor(response);
      return extractor.getExtractedUserName();
    }

    private void switchToLocalWorkflowTreeNode(WorkflowTreeNode localWorkflowTreeNode) {

      // Looks the node up again in the local tree by its string form, so the node that gets
      // displayed is the tree's own entry.
      final WorkflowTreeNode treeNodeToDisplay = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflowTreeNode(localWorkflowTreeNode.toString());
      
      // Queued on the event thread because it touches the diagram panels, while startProgress runs
      // under the progress dialog.
      SwingUtilities.invokeLater(new Runnable() {
        
        public void run() {

          // The list is empty when the user chose to keep the existing local copy. The diagram
          // then opens without a carried-over view rectangle.
          if (treeNodesToEdit.isEmpty()) {
            showWorkflow(treeNodeToDisplay, null);
          } else {
            showWorkflow(treeNodeToDisplay, this.getCurrentVisibility(treeNodesToEdit.get(0)));
          }
        }
        
        private void showWorkflow( WorkflowTreeNode nodeToDisplay, Rectangle fCurrentVisibility) {
          // save all local diagrams before showing the edited one
          BasePanel.getWorkflowPanel().saveAllLocalWorkflows(true);
          BasePanel.getWorkflowPanel().showWorkflow(nodeToDisplay, false, true, true, fCurrentVisibility);
        }
        
        // Returns the visible area of the open diagram only when that diagram is the first edited
        // server node. The local copy then opens scrolled to the same place. Otherwise it returns
        // null.
        private Rectangle getCurrentVisibility( WorkflowTreeNode node ) {
          
          if (node != null &&
              getDiagramSurface() != null &&
              getDiagramSurface().getCurrentWorkflowTreeNode().equals(node)) {

	          return getDiagramSurface().getVisibleRect();
          }
          
          return null;
        }
      });
    }

    /**
     * Clears the checkout user on the clone before it enters the local tree. invokeAndWait blocks
     * the progress thread until the event thread has added the node, so the node can be returned.
     * Interruption or a failure inside the runnable is logged and yields null.
     */
    private synchronized WorkflowTreeNode addLocalWorkflowNode(final I_Workflow workflow) {
      try {
        workflow.setCheckoutUser("");
        AddLocalWorkflowRunnable addWorkflowNodeRunnable = new AddLocalWorkflowRunnable(workflow);

        SwingUtilities.invokeAndWait(addWorkflowNodeRunnable);

        return addWorkflowNodeRunnable.getLocalWorkflowNode();
      } catch (InterruptedException | InvocationTargetException e) {
        Tracer.warn("addLocalWorkflowNode()", e);
        return null;
      }
    }
  }

  /**
   * Carries the workflow to the event thread and keeps the node that the local tree created for
   * it, so the waiting thread can read it after invokeAndWait returns.
   */
  private static class AddLocalWorkflowRunnable implements Runnable {

    private WorkflowTreeNode localWorkflowNode = null;
    private I_Workflow workflow = null;

    public AddLocalWorkflowRunnable(I_Workflow workflow) {
      this.workflow = workflow;
    }

    public void run() {
      // The new local node is created under the current user's name.
      localWorkflowNode = getLocalWorkflowTree().addWorkflowNode(CurrentUser.getName(), "", workflow);
    }

    public WorkflowTreeNode getLocalWorkflowNode() {
      return localWorkflowNode;
    }

  }

  /**
   * Lists the server diagrams that already have a local copy and lets the user select which of
   * them to overwrite. editWorkflowTreeNodes reads isCanceled and getSelectedWorkflowTreeNodes
   * after the dialog closes.
   */
  private static class OverwriteLocalWorkflowsDialog extends AbstractDiagramListDialog {

    public OverwriteLocalWorkflowsDialog(Component owner, List<WorkflowTreeNode> workflowTreeNodes) {
      super(owner, workflowTreeNodes);

      showTitlePanelIfDescriptionIsSet();
    }

    @Override
    protected String getDialogTitle() {
      return getLangString("OverwriteLocalWorkflowsDialog.Title");
    }

    @Override
    protected String getDialogDescription() {
      return getLangString("OverwriteLocalWorkflowsDialog.Description");
    }

    @Override
    protected String getTableColumnSelectionName() {
      return getLangString("OverwriteLocalWorkflowsDialog.ColumnTitle.Selection");
    }

    public String getComponentName() {
      return "OverwriteLocalWorkflows";
    }

  }

  public ServerWorkflowEditAction(ServerWorkflowTree serverWorkflowTree) {
    super(BasePanel.getLangString("EditWorkflow"));

    this.serverWorkflowTree = serverWorkflowTree;
  }

  /**
   * @see com.velnonex.ibis.configuration.workflowtool.actions.AbstractServerWorkflowEditAction#getBaseTree()
   */
  @Override
  public AbstractBaseTree<WorkflowTreeNode> getBaseTree() {
    return serverWorkflowTree;
  }

  @Override
  public void perform(ActionEvent event) throws VelnonexException {

    // Checked first, so a protected diagram is refused before any checkout question is asked.
    if (isProtectedWorkflowSelected()) {
      IBISMessage.getInstance().showInformation(
          this.getBaseTree(),
          getLangString("RuntimeLicense.ProtectedDiagram.NoEdit"));
      return;
    }

    if (isAtLeastOneDiagramCheckedOutByDifferentUser()) {

      // When the server blocks diagrams that are checked out, editing stops with an error.
      // Otherwise the user is warned and may go on; both messages name the first other user found.
      if (isServerBlockDiagramOptionEnabled()) {
        String message = getLangString("Workflow.AlreadyCheckedOut.Error", new String[] { getFirstDifferentCheckoutUser() });
        IBISMessage.getInstance().showError(this.getBaseTree(), message);
        return;
      } else {
        String question = getLangString("EditWorkflowWarningAlreadyCheckedOut", new String[] { getFirstDifferentCheckoutUser() });
        int result = IBISMessage.getInstance().showQuestion(this.getBaseTree(), question);

        // Only a yes answer continues the edit despite the other user's checkout.
        if (result != JOptionPane.YES_OPTION) {
          return;
        }
      }
    }

    List<WorkflowTreeNode> nodesToEdit = getSelectedNodes();
    String command = event.getActionCommand();
    // In tag mode the selection is replaced by its active-tag versions, which may hold fewer
    // nodes.
    if (command.startsWith(USE_TAG_VERSION)) {
      nodesToEdit = getActiveTagVersionOfWorkflows();      
    }
    // The equals test adds nothing to the suffix test; the editor flag depends on the suffix
    // alone.
    boolean showServerEditor = command.endsWith(SHOW_SERVER_EDITOR) || command.equals(SHOW_SERVER_EDITOR);

    editWorkflowTreeNodes(nodesToEdit, !showServerEditor);
  }

  /**
   * Returns the selected workflow tree nodes of the {@link ServerWorkflowTree},
   * replacing each diagram node by its version for the active tag of the
   * {@link TagList} of the workflow's owner.
   *
   * A diagram node is left out if versioning is not licensed, no active tag
   * name is set or no version for the active tag exists. Nodes without
   * workflow data are kept as they are.
   * 
   * @return a non-null list of workflow tree nodes of the {@link ServerWorkflowTree}
   * @see TagList#getActiveTagName()
   */
  private List<WorkflowTreeNode> getActiveTagVersionOfWorkflows() {
    // Retrieve the selected workflows
    List<WorkflowTreeNode> workflowNodes = getSelectedNodes();
    
    // Create the return value
    List<WorkflowTreeNode> activeTagVersions = new ArrayList<>(workflowNodes.size());
    
    // for each selected workflow...
    for (WorkflowTreeNode workflowTreeNode : workflowNodes) {
      // ... get the correct tag version, if available
      if (workflowTreeNode != null) {
        if (workflowTreeNode.isNodeWithWorkflowData()) {
          if (CurrentUser.hasVersioningLicensed()) {
            TagList tagList = ServerTaglists.getInstance().getTaglist(workflowTreeNode.getOwnerName());
            if (tagList.isActiveTagNameSet()) {
              WorkflowIdentifier identifier = new WorkflowIdentifier(workflowTreeNode.getWorkflow().getName(), tagList.getActiveTagName());
              // The tagged version is looked up by workflow name plus active tag name in the
              // workflow panel's server tree.
              WorkflowTreeNode taggedWorkflowNode = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(identifier);
              if (taggedWorkflowNode != null) {
                // ok. found I_Workflow for the given tag name.
              	// Add it to the result set.
                activeTagVersions.add(taggedWorkflowNode);
              }
            }
          }
        } else {
          // node without workflow data: keep it as it is
          activeTagVersions.add(workflowTreeNode);
        }
      }      
    }

    return activeTagVersions;
  }
  
  /**
   * Settles which nodes to copy and which local node to open, runs the copy, then transfers
   * birdview settings. The list passed in is changed in place by the overwrite handling.
   */
  private void editWorkflowTreeNodes(List<WorkflowTreeNode> nodesToEdit, boolean showLocalEditor) {

    WorkflowTreeNode localTreeNodeToSelect = null;

    // A single diagram gets a yes/no/cancel question. Any other count, zero included, goes through
    // getNodesToOverwrite and the selection dialog.
    if (nodesToEdit.size() == 1) {

      //Show warning and ask user before overwriting existing local workflow
      if (existsLocalNodes(nodesToEdit)) {
        String question = getLangString("EditWorkflowWarningOverwrite", new String[] { nodesToEdit.get(0).getWorkflow().getName() });
        int result = IBISMessage.getInstance().showQuestion(question, JOptionPane.YES_NO_CANCEL_OPTION);
        // The question is asked with 1 as its second argument; Cancel leaves without changing
        // anything.
        if (result == JOptionPane.CANCEL_OPTION) {
          return;
        }

        // On a yes answer this local node is the one opened after the copy, because editDiagrams
        // keeps a preset node.
        localTreeNodeToSelect = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflowTreeNode(nodesToEdit.get(0).getWorkflow().getName());

        // A no answer keeps the existing local copy: nothing is copied or registered on the server,
        // and the local node found above is still opened. Cancel aborts.
        if (result == JOptionPane.NO_OPTION) {
          nodesToEdit.clear();
        }
      }
    } else {

      // Splits the list: nodes with a local copy are removed from nodesToEdit and returned here.
      // For example, A, B and C with only B local leaves A and C, and returns B.
      List<WorkflowTreeNode> nodesToOverwrite = getNodesToOverwrite(nodesToEdit);

      //Show warning and ask user which local workflows should be overwritten
      //if a local workflow has been found that could be overwritten by the workflows
      //that the user wants to edit on the server.
      if (!nodesToOverwrite.isEmpty()) {

        OverwriteLocalWorkflowsDialog dialog = new OverwriteLocalWorkflowsDialog(getBaseTree(), nodesToOverwrite);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);

        if (dialog.isCanceled()) {
          return;
        }

        String wfName;
        // All nodes can have local copies, leaving nodesToEdit empty, so the name then comes from
        // the first conflicting node.
        if (nodesToEdit.isEmpty()) {
          wfName = nodesToOverwrite.get(0).getWorkflow().getName();
        } else {
          wfName = nodesToEdit.get(0).getWorkflow().getName();
        }

        localTreeNodeToSelect = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflowTreeNode(wfName);

        nodesToOverwrite = dialog.getSelectedWorkflowTreeNodes();
        // Only the conflicting nodes the user ticked are copied again; unticked ones keep their
        // local version and are not registered on the server.
        nodesToEdit.addAll(nodesToOverwrite);
      }
    }

    editWorkflowTreeNodes(nodesToEdit, localTreeNodeToSelect, showLocalEditor);

    MapProperty serverBirdviewName, localBirdviewName;
    serverBirdviewName = localBirdviewName = null;

    // Skipped when nothing was copied, for example after a no answer. Only the first node's type
    // and name decide which birdview setting is copied.
    if (!nodesToEdit.isEmpty()) {

      String workflowType = nodesToEdit.get(0).getWorkflow().getType();
      // A type maps to an option pair only when the server-side property exists; an unknown type
      // leaves both names null.
      if ("technical".equals(workflowType)
          && WorkSpace.getProperty(WorkflowBirdviewOptions.ServerBirdViewOptions) != null) {
        serverBirdviewName = WorkflowBirdviewOptions.ServerBirdViewOptions;
        localBirdviewName = WorkflowBirdviewOptions.LocalBirdViewOptions;
      } else if ("bpd".equals(workflowType)
          && WorkSpace.getProperty(BPDBirdviewOptions.ServerBirdViewOptions) != null) {
        serverBirdviewName = BPDBirdviewOptions.ServerBirdViewOptions;
        localBirdviewName = BPDBirdviewOptions.LocalBirdViewOptions;
      } else if ("systemdiagram".equals(workflowType)
                 && WorkSpace.getProperty(SystemDiagramBirdviewOptions.ServerBirdViewOptions) != null) {
        serverBirdviewName = SystemDiagramBirdviewOptions.ServerBirdViewOptions;        
        localBirdviewName = SystemDiagramBirdviewOptions.LocalBirdViewOptions;
      } else if ("constraintsdiagram".equals(workflowType)
          && WorkSpace.getProperty(BODBirdviewOptions.ServerBirdViewOptions) != null) {
        serverBirdviewName = BODBirdviewOptions.ServerBirdViewOptions;
        localBirdviewName = BODBirdviewOptions.LocalBirdViewOptions;
      } else if ("organigram".equals(workflowType)
          && WorkSpace.getProperty(OrganizationBirdviewOptions.ServerBirdViewOptions) != null) {
        serverBirdviewName = OrganizationBirdviewOptions.ServerBirdViewOptions;
        localBirdviewName = OrganizationBirdviewOptions.LocalBirdViewOptions;
      }else if ("processmap".equals(workflowType)
              && WorkSpace.getProperty(ProcessMapBirdviewOptions.ServerBirdViewOptions) != null) {
        serverBirdviewName = ProcessMapBirdviewOptions.ServerBirdViewOptions;
        localBirdviewName = ProcessMapBirdviewOptions.LocalBirdViewOptions;
      }

      // no birdview options for this diagram type
      if (serverBirdviewName == null) {
        return;
      }

      String workflowName = nodesToEdit.get(0).getWorkflow().getName();
      MapProperty serverProp = (MapProperty) WorkSpace.getProperty(serverBirdviewName);

      // The local map receives the server entry stored under this workflow name; diagrams without
      // an entry leave the local birdview map unchanged.
      if (serverProp.containsProperty(workflowName)) {
        MapProperty localProp = (MapProperty) WorkSpace.getProperty(localBirdviewName);
        localProp.setProperty(serverProp.get(workflowName));
      }
    }
  }

  /**
   * Global variables are reset for the nodes before the progress dialog starts. The runnable's
   * work begins once the dialog is shown.
   */
  private void editWorkflowTreeNodes(List<WorkflowTreeNode> nodesToEdit, WorkflowTreeNode localTreeNodeToSelect, boolean showLocalEditor) {

    EditWorkflowActionRunnable editActionRunnable = new EditWorkflowActionRunnable(nodesToEdit, localTreeNodeToSelect, showLocalEditor);

    //Reset the global variables of the workflows to be edited
    GlobalVariableUtil.resetGlobalVariableOnEditOfWorkFlow(nodesToEdit);

    ProgressDialog dialog = new ProgressDialog(this.getBaseTree(), editActionRunnable) {

      @Override
      protected String getDialogTitle() {
        return ServerWorkflowEditAction.this.getLangString("EditDiagram.Dialog.Title");
      }

      public String getComponentName() {
        return "EditWorkflows";
      }
    };

    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeToOwner();
    dialog.setVisible(true);
  }

  /**
   * Uses existsLocalNode for each node, and removeAll takes the conflicting nodes out of the
   * caller's list.
   */
  private List<WorkflowTreeNode> getNodesToOverwrite(List<WorkflowTreeNode> nodesToEdit) {

    List<WorkflowTreeNode> nodesToOverwrite = new ArrayList<>();
    for (WorkflowTreeNode node : nodesToEdit) {

      if (existsLocalNode(node)) {
        nodesToOverwrite.add(node);
      }
    }

    nodesToEdit.removeAll(nodesToOverwrite);

    return nodesToOverwrite;
  }

  @Override
  public boolean canUseAction() {

    // Every selected node needs management rights on top of the inherited checks. An empty
    // selection passes here if the inherited check does.
    if (super.canUseAction()) {

      List<WorkflowTreeNode> nodes = getSelectedNodes();

      for (WorkflowTreeNode node : nodes) {
        if (!BaseWorkflowTree.hasCurrentUserManagementRightsForNode(node)) {
          return false;
        }
      }

      return true;
    }

    return false;
  }

  @Override
  public boolean canPerform() {
    return canEditNodes() && isNotBlocked();
  }

  /**
   * Can return null when no diagram is open, which getCurrentVisibility checks before use.
   */
  private static DrawSurface getDiagramSurface() {
    return BasePanel.getWorkflowPanel().getCurrentDiagramSurface();
  }
}
