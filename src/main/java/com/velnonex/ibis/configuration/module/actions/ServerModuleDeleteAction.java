/*
 * Swing action on the server module tree that either deletes modules (or some of their versions)
 * on the server or removes tags from module versions, depending on the selection. perform sends a
 * folder-only selection to deleteUnusedModules, a tag-only selection to
 * removeTagsFromSelectedModules, and anything else to deleteSelectedModules. Both delete paths
 * collect choices in a DeleteModulesDialog and then call showProgressDialog, which runs
 * DeleteServerModulesRunnable inside a progress dialog. The runnable uploads each module's XML
 * with a delete file type and records the outcome, and that outcome then drives the messages and
 * which node is selected afterwards. canUseAction and canPerform gate the action on delete rights
 * and blocked modules.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.DefaultModulesWriter;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleTagTreeNode;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ModuleVersionTreeNode;
import com.velnonex.ibis.configuration.module.ServerModuleTree;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.dialogs.DeleteModulesDialog;
import com.velnonex.ibis.configuration.module.dialogs.RemoveModuleTagsDialog;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.versioning.VersioningClient;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogUtil;
import com.velnonex.ibis.configuration.workflowtool.utils.ModuleBlockedDetector;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Delete action bound to one ServerModuleTree, which is both the source of the selection and the
 * parent of every dialog and message shown.
 */
public class ServerModuleDeleteAction extends DeleteTreeNodesAction<ModuleTreeNode> {

  private static final IBISTracer TRACER = IBISTracer
      .getTracer(ServerModuleDeleteAction.class);

  /**
   * Message key shown by three paths when there is nothing to delete: no modules under a folder,
   * or no modules picked in either delete dialog.
   */
  private static final String MODULE_DELETE_NOMODULES = "module.delete.nomodules";

  private final ServerModuleTree moduleTree;

  /**
   * Starts with the generic DeleteModule label; updateActionName later replaces it depending on
   * the selection.
   */
  public ServerModuleDeleteAction(ServerModuleTree moduleTree) {
    super(BasePanel.getLangString("DeleteModule"));
    this.moduleTree = moduleTree;
  }

  @Override
  public AbstractBaseTree<ModuleTreeNode> getBaseTree() {
    return this.moduleTree;
  }

  /**
   * The tests run in this order, so a selection that passes the folder test goes to unused-module
   * deletion even if it would also pass the tag test. An empty selection fails the folder test but
   * passes the tag test, because that test has no empty check.
   */
  @Override
  public void perform(ActionEvent event) throws VelnonexException {
    try {
      List<ModuleTreeNode> nodes = getBaseTree().getSelectedNodes();
      if (onlyModuleFoldersSelected(nodes)) {
        deleteUnusedModules();
      }
      else if (onlyModuleTagNodesSelected(nodes)) {
        removeTagsFromSelectedModules(nodes);
      }
      else {
        deleteSelectedModules(nodes);
      }
    }
    finally {
      // Runs even when a branch returns early or throws, so events queued by server calls are
      // always flushed.
      IBISEventWorkerThread.getInstance().getEventsImmediately();
    }
  }

  @Override
  public boolean canUseAction() {
    // Every selected node needs delete rights; one node without them disables the action. With an
    // empty selection the loop does nothing, so the result is whatever the superclass allows.
    if (super.canUseAction()) {
      List<ModuleTreeNode> nodes = getBaseTree().getSelectedNodes();
      for (ModuleTreeNode node : nodes) {
        if (!ModuleHelper.hasCurrentUserDeleteRightsFor(node)) {
          return false;
        }
      }
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public boolean canPerform() {
    // Rights are checked for the whole selection first. Then a selection made only of head-version
    // module nodes is allowed only if none of them is blocked. A tag-only selection is always
    // allowed. Any other selection must consist only of folders, so mixed selections are refused.
    if (super.canPerform()
        && ModuleHelper
            .hasCurrentUserDeleteRightsFor(getBaseTree().getSelectedNodes())) {
      List<ModuleTreeNode> nodes = getBaseTree().getSelectedNodes();
      if (onlyModuleNodesSelected(nodes)) {
        for (ModuleTreeNode node : nodes) {
          // A new detector is built for each node from its module data. For a version node that
          // data comes from the parent module.
          ModuleBlockedDetector detector = new ModuleBlockedDetector(
              getModuleDataFromModuleNode(node));
          if (detector.isBlocked()) {
            return false;
          }
        }
        return true;
      }
      else if (onlyModuleTagNodesSelected(nodes)) {
        return true;
      }
      else {
        return onlyModuleFoldersSelected(nodes);
      }
    }
    else {
      return false;
    }
  }

  /**
   * A version node is resolved to its parent module's data, so blocking is judged for the whole
   * module rather than for one version.
   */
  private ModuleData getModuleDataFromModuleNode(ModuleTreeNode node) {
    if (node instanceof ModuleVersionTreeNode) {
      ModuleTreeNode parent = (ModuleTreeNode) node.getParent();
      return parent.getModuleData();
    }
    return node.getModuleData();
  }

  // Updates the menu name of the action according to the currently selected nodes.
  public void updateActionName() {
    // Only a tag-only selection gets the remove-tag label. Every other selection, single modules
    // included, gets the unused-module label.
    List<ModuleTreeNode> nodes = getBaseTree().getSelectedNodes();
    if (onlyModuleTagNodesSelected(nodes)) {
      putValue(Action.NAME,
          getLangString("Tagging.RemoveTag.MenuEntry"));
    }
    else {
      putValue(Action.NAME,
          getLangString("module.delete.unused.menu"));
    }
  }

  /**
   * True when the list is non-empty and no node reports isModule. A null or empty list is false.
   */
  private boolean onlyModuleFoldersSelected(List<ModuleTreeNode> nodes) {
    if (nodes == null || nodes.isEmpty()) {
      return false;
    }

    for (ModuleTreeNode node : nodes) {
      if (node.isModule()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Every node must be a module in its head version. One non-module or older-version node makes
   * the result false, and so does an empty or null list.
   */
  private boolean onlyModuleNodesSelected(List<ModuleTreeNode> nodes) {
    if (nodes == null || nodes.isEmpty()) {
      return false;
    }

    for (ModuleTreeNode node : nodes) {
      if (node.isModule() && node.getModuleData().isHeadVersion()) {
        // module node in head version -> OK
      }
      else {
        // A non module node OR a non-head version node is selected
        return false;
      }
    }
    return true;
  }

  /**
   * Has no null or empty check: an empty list yields true.
   */
  private boolean onlyModuleTagNodesSelected(List<ModuleTreeNode> nodes) {
    for (ModuleTreeNode node : nodes) {
      if (!(node instanceof ModuleTagTreeNode)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Gets the user to select the modules for which the tag have to be removed so
   * that the selected module(s) can be untagged.
   */
  private void removeTagsFromSelectedModules(List<ModuleTreeNode> nodes) {
    // The follow-up node is worked out before anything changes, because the tag nodes may
    // disappear from the tree afterwards.
    final ModuleTreeNode nodeToSelect = getNodeToSelectAfterDeletion(nodes);
    // A single tag is confirmed with a yes/no question built from module name, version and tag.
    // Several tags go through a dialog where the user picks which to remove.
    if (nodes.size() == 1) {
      ModuleData moduleData = nodes.get(0).getModuleData();
      String name = moduleData.getModuleName();
      String version = moduleData.getVersion();
      String tag = moduleData.getTag();
      String question = getLangString("Tagging.RemoveTag.module.question", new String[] { name, version, tag });
      int result = IBISMessage.getInstance().showQuestion(getBaseTree(), question);
      // Any answer other than yes leaves the tag in place.
      if (result != JOptionPane.YES_OPTION) {
        return;
      }
      removeTagsFromModule(nodes);
    }
    else {
      RemoveModuleTagsDialog dialog = new RemoveModuleTagsDialog(getBaseTree(), nodes);
      dialog.pack();
      dialog.pack();
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);

      if (dialog.isCanceled()) {
        return;
      }

      List<ModuleTreeNode> selectedModules = dialog.getSelectedModuleTags();

      // An empty pick sends no server request, but the follow-up node is still selected below.
      if (!selectedModules.isEmpty()) {
        removeTagsFromModule(selectedModules);
      }
    }
    // Reached after a removal or an empty pick. A "no" answer or a cancelled dialog returns before
    // this, leaving the selection untouched.
    selectNodeAfterDeletion(nodeToSelect);
  }

  /**
   * Removes the tag from the module version or module(s) corresponding to the
   * selected tag node.
   */
  private void removeTagsFromModule(List<ModuleTreeNode> nodes) {
    // Each tag is removed in its own request. A failure shows an error for that node and the loop
    // continues with the next one.
    for (ModuleTreeNode node : nodes) {
      ModuleData moduleData = node.getModuleData();
      String name = moduleData.getModuleName();
      String version = moduleData.getVersion();
      String tag = moduleData.getTag();
      try {
        VersioningClient.removeModuleTag(name, version, tag);
      }
      catch (VelnonexException e) {
        TRACER.warn("removeTagsFromModule()", e);
        IBISMessage.getInstance().showErrorByKey(getBaseTree(), e.getErrorKey());
      }
    }
  }

  /**
   * Recursive walk over the children only; the starting node itself is never added. Module nodes
   * are collected without descending into them, version nodes are skipped, and any other node is
   * searched recursively.
   */
  private List<ModuleTreeNode> getAllModuleTreeNodes(ModuleTreeNode moduleTreeNode) {
    ArrayList<ModuleTreeNode> result = new ArrayList<ModuleTreeNode>();
    int childCnt = moduleTreeNode.getChildCount();
    for (int cnt = 0; cnt < childCnt; ++cnt) {
      ModuleTreeNode childNode = (ModuleTreeNode) moduleTreeNode.getChildAt(cnt);
      if (childNode.isModule()) {
        result.add(childNode);
      }
      else if (!(childNode instanceof ModuleVersionTreeNode)) {
        result.addAll(getAllModuleTreeNodes(childNode));
      }
    }

    return result;
  }

  /**
   * A module counts as unused when neither the server workflow tree nor the local workflow tree
   * holds a workflow containing it, matched by module name. That costs two workflow queries per
   * module.
   */
  private List<ModuleTreeNode> getUnusedModuleTreeNodes(
      Collection<ModuleTreeNode> allModuleTreeNodes) {
    List<ModuleTreeNode> result = new ArrayList<ModuleTreeNode>();

    for (ModuleTreeNode moduleTreeNode : allModuleTreeNodes) {
      String moduleName = moduleTreeNode.getModuleData().getModuleName();
      List<I_Workflow> serverWorkflows = BasePanel.getWorkflowPanel()
          .getServerWorkflowTree()
          .getAllWorkflows(WorkflowSelectorFactory.containsTechnicalModule(moduleName));

      List<I_Workflow> localWorkflows = BasePanel.getWorkflowPanel().getLocalWorkflowTree()
          .getAllWorkflows(WorkflowSelectorFactory.containsTechnicalModule(moduleName));

      if (serverWorkflows.isEmpty() && localWorkflows.isEmpty()) {
        // Module is not referenced by any server or local workflow.
        result.add(moduleTreeNode);
      }
    }

    return result;
  }

  /**
   * Lets the user choose which of the selected modules (or module versions)
   * are deleted on the server.
   */
  private void deleteSelectedModules(List<ModuleTreeNode> moduleTreeNodes) {
    // Worked out before the dialog opens, while the selected nodes are still in the tree.
    ModuleTreeNode nodeToSelect = getNodeToSelectAfterDeletion(moduleTreeNodes);

    DeleteModulesDialog.setServerMode(true);
    // The selected nodes are passed as both lists, so all of them are offered as candidates. The
    // anonymous subclass only swaps the description text.
    DeleteModulesDialog dialog = new DeleteModulesDialog(getBaseTree(),
        moduleTreeNodes, moduleTreeNodes) {

      @Override
      protected String getDialogDescription() {
        return getLangString("module.delete.unused.dialog.description");
      }
    };

    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeToOwner();
    dialog.setVisible(true);

    // These values are read before the cancel check but are only used when the dialog was not
    // cancelled.
    boolean versionDeleteFlag = dialog.isRadioDeleteVersions();
    Map<String, String> versionDeletionKeyValue = dialog.getVersionDeletionKeyValue();
    String versionDeletionKey = versionDeletionKeyValue.get("versionDeletionKey");
    String versionDeletionValue = versionDeletionKeyValue.get("versionDeletionValue");

    if (!dialog.isCanceled()) {
      List<ModuleTreeNode> nodes = dialog.getSelectedModuleTreeNodes();

      if (nodes == null || nodes.isEmpty()) {
        IBISMessage.getInstance().showInformation(getBaseTree(),
            getLangString(MODULE_DELETE_NOMODULES));
        return;
      }

      if (versionDeleteFlag) {
        // In version deletion the modules stay in the tree, so the currently selected node is
        // reselected instead of a neighbour.
        nodeToSelect = getBaseTree().getSelectedNode();
        // An empty map means no version criterion was chosen, so nothing is sent.
        if (versionDeletionKeyValue.isEmpty()) {
          IBISMessage.getInstance().showInformation(getBaseTree(),
              getLangString("version.delete.none"));
          return;
        }
        int result = IBISMessage.getInstance().showQuestion(getBaseTree(),
            BasePanel.getLangString("version.deletion.question"),
            JOptionPane.YES_NO_OPTION);
        // Only yes goes on; no, or closing the question, aborts before anything is sent.
        if (result != JOptionPane.YES_OPTION) {
          return;
        }
      }

      showProgressDialog(nodes, versionDeleteFlag, versionDeletionKey, versionDeletionValue,
          nodeToSelect);
    }
  }

  /**
   * Builds the runnable and hands it to a progress dialog. It returns the runnable so its results
   * can be read once createProgressDialog returns.
   */
  private DeleteServerModulesRunnable showDialogPanel(List<ModuleTreeNode> nodes, boolean versionDeleteFlag,
      String versionDeletionKey, String versionDeletionValue) {
    DeleteServerModulesRunnable deleteServerModulesRunnable = new DeleteServerModulesRunnable(
        nodes, versionDeleteFlag, versionDeletionKey, versionDeletionValue);
    ProgressDialogUtil progressDialog = new ProgressDialogUtil("DeleteServerModules",
        getLangString("module.delete.dialog.title"));

    progressDialog.createProgressDialog(
        getBaseTree(), deleteServerModulesRunnable);

    return deleteServerModulesRunnable;
  }

  /**
   * Success means every node succeeded: the tree is refreshed and reselection is queued with
   * invokeLater so it runs after events already pending. Only version deletion shows a success
   * message. On failure only version deletion is reported here, by comparing not-deleted names
   * with the node count. With 3 nodes and 3 names the full-failure warning appears; with 3 nodes
   * and 1 name the partial warning appears. Other failures were already reported per module.
   */
  private void showSuccessFailureMessage(DeleteServerModulesRunnable deleteServerModulesRunnable,
      final ModuleTreeNode nodeToSelect, boolean versionDeleteFlag, List<ModuleTreeNode> nodes) {
    if (deleteServerModulesRunnable.isModuleDeleted()) {
      getBaseTree().showTreeNode();
      SwingUtilities.invokeLater(() -> selectNodeAfterDeletion(nodeToSelect));
      if (versionDeleteFlag) {
        IBISMessage.getInstance().showSuccess(getBaseTree(),
            getLangString("module.deletion.success"));
      }
    }
    else {
      if (versionDeleteFlag) {
        List<String> listOfModulesNotDeleted = deleteServerModulesRunnable.getModulesNotDeleted();
        if (!listOfModulesNotDeleted.isEmpty()) {
          if (listOfModulesNotDeleted.size() == nodes.size()) {
            IBISMessage.getInstance().showWarning(getBaseTree(),
                getLangString("module.version.deletion.fail"));
          }
          else {
            if (listOfModulesNotDeleted.size() < nodes.size()) {
              IBISMessage.getInstance().showWarning(getBaseTree(),
                  getLangString("partial.version.deletion"));
            }
          }
        }
      }
    }
  }

  /**
   * Collects all modules below the selected folder and lets the user choose
   * which of them (or which of their versions) are deleted on the server.
   */
  private void deleteUnusedModules() {
    // Defaults to the selected folder, which is kept for version deletion. For full deletion it is
    // replaced by a node next to the unused modules.
    ModuleTreeNode nodeToSelect = getBaseTree().getSelectedNode();
    List<ModuleTreeNode> allModuleTreeNodes = getAllModuleTreeNodes(
        getBaseTree().getSelectedNode());

    // The folder holds no module at any depth.
    if (allModuleTreeNodes.isEmpty()) {
      IBISMessage.getInstance().showInformation(getBaseTree(),
          getLangString(MODULE_DELETE_NOMODULES));
      return;
    }

    List<ModuleTreeNode> unusedModuleTreeNodes = getUnusedModuleTreeNodes(
        allModuleTreeNodes);

    DeleteModulesDialog.setServerMode(true);
    // All modules below the folder are passed together with the subset that no workflow
    // references.
    DeleteModulesDialog dialog = new DeleteModulesDialog(getBaseTree(),
        allModuleTreeNodes, unusedModuleTreeNodes);

    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeTo(dialog.getOwner());
    dialog.setVisible(true);

    if (dialog.isCanceled()) {
      return;
    }
    boolean versionDeleteFlag = dialog.isRadioDeleteVersions();
    Map<String, String> versionDeletionKeyValue = dialog.getVersionDeletionKeyValue();
    String versionDeletionKey = versionDeletionKeyValue.get("versionDeletionKey");
    String versionDeletionValue = versionDeletionKeyValue.get("versionDeletionValue");

    List<ModuleTreeNode> selectedModuleTreeNodes = dialog.getSelectedModuleTreeNodes();

    if (selectedModuleTreeNodes == null || selectedModuleTreeNodes.isEmpty()) {
      IBISMessage.getInstance().showInformation(getBaseTree(),
          getLangString(MODULE_DELETE_NOMODULES));
      return;
    }

    if (versionDeleteFlag) {
      if (versionDeletionKeyValue.isEmpty()) {
        IBISMessage.getInstance().showInformation(getBaseTree(),
            getLangString("version.delete.none"));
        return;
      }
      int result = IBISMessage.getInstance().showQuestion(getBaseTree(),
          BasePanel.getLangString("version.deletion.question"),
          JOptionPane.YES_NO_OPTION);
      if (result != JOptionPane.YES_OPTION) {
        return;
      }
    }
    else {
      // This check looks at the unused list found earlier, not at the modules the user picked.
      if (unusedModuleTreeNodes.isEmpty()) {
        IBISMessage.getInstance().showInformation(getBaseTree(),
            getLangString("module.delete.unused.none"));
        return;
      }
      // Computed from the unused nodes, since those are the ones about to leave the tree.
      nodeToSelect = getNodeToSelectAfterDeletion(unusedModuleTreeNodes);
    }

    showProgressDialog(selectedModuleTreeNodes, versionDeleteFlag, versionDeletionKey,
        versionDeletionValue, nodeToSelect);
  }

  private void showProgressDialog(List<ModuleTreeNode> selectedModuleTreeNodes, boolean versionDeleteFlag,
      String versionDeletionKey, String versionDeletionValue,
      final ModuleTreeNode nodeToSelect) {
    DeleteServerModulesRunnable deleteServerModulesRunnable = showDialogPanel(
        selectedModuleTreeNodes, versionDeleteFlag, versionDeletionKey,
        versionDeletionValue);
    // Refreshes the tree on successful deletion. For version deletion a success
    // message, a failure message (no version deleted) or a warning (only some
    // versions deleted) is shown.
    showSuccessFailureMessage(deleteServerModulesRunnable, nodeToSelect, versionDeleteFlag,
        selectedModuleTreeNodes);
  }

  /**
   * Carries the chosen nodes and version criterion into the progress dialog. startProgress does
   * the deletion, and moduleDeleted and modulesNotDeleted hold the outcome for the caller.
   */
  private class DeleteServerModulesRunnable extends ProgressDialogRunnable {
    private final List<ModuleTreeNode> moduleTreeNodes;
    private final boolean versionDeleteFlag;
    private final String versionDeletionKey;
    private final String versionDeletionValue;

    /**
     * Filled only when the server reports that no version of a module was deleted. Other failures
     * are shown as dialogs but not listed here.
     */
    private final List<String> modulesNotDeleted = new ArrayList<>();

    /**
     * Stays false unless deleteModules completes with every node succeeding.
     */
    private boolean moduleDeleted = false;

    DeleteServerModulesRunnable(List<ModuleTreeNode> moduleTreeNodes,
        boolean versionDeleteFlag, String versionDeletionKey, String versionDeletionValue) {
      this.moduleTreeNodes = moduleTreeNodes;
      this.versionDeleteFlag = versionDeleteFlag;
      this.versionDeletionKey = versionDeletionKey;
      this.versionDeletionValue = versionDeletionValue;
    }

    @Override
    public void startProgress() {
      moduleDeleted = deleteModules(moduleTreeNodes, versionDeleteFlag,
          versionDeletionKey, versionDeletionValue);
    }

    @Override
    public int getMaximumStepSize() {
      // One step per node, matching the setNextStep and setNextStepFinished pair called for each
      // node in deleteModules.
      return moduleTreeNodes.size();
    }

    private boolean deleteModules(List<ModuleTreeNode> moduleTreeNodes, boolean versionDeleteFlag,
        String versionDeletionKey, String versionDeletionValue) {

      if (TRACER.isDebugEnabled()) {
        TRACER.debug("deleteModules(moduleTreeNodes=...)");
      }
      // Without a client the method returns false before any step is reported.
      I_IBISClientInterface client = IBISClient.getBlockingInstance();
      if (client != null) {
        boolean success = true;
        for (ModuleTreeNode moduleTreeNode : moduleTreeNodes) {
          setNextStep(BasePanel.getLangString("deleteModule.progressDialog.action",
              moduleTreeNode.getModuleData().getModuleName()));
          // The call comes before "&& success" so every module is still attempted after an earlier
          // failure. With the operands swapped, short-circuiting would skip the remaining modules.
          success = deleteModuleOnServer(versionDeleteFlag, versionDeletionKey,
              versionDeletionValue, client, moduleTreeNode) && success;
          setNextStepFinished();
        }

        // Make sure to flush all events
        IBISEventWorkerThread.getInstance().getEventsImmediately();
        return success;
      }
      else {
        return false;
      }
    }

    /**
     * A null or non-module node is skipped and counts as success. Version deletion skips the usage
     * check, while full deletion asks the draw panel whether the module is free and otherwise
     * warns and returns false.
     */
    private boolean deleteModuleOnServer(boolean versionDeleteFlag, String versionDeletionKey,
        String versionDeletionValue,
        I_IBISClientInterface client,
        ModuleTreeNode moduleTreeNode) {
      boolean success = true;
      if ((moduleTreeNode != null) && moduleTreeNode.isModule()) {
        ModuleData moduleData = moduleTreeNode.getModuleData();
        boolean isFree;
        if (versionDeleteFlag) {
          isFree = versionDeleteFlag;
        }
        else {
          isFree = BasePanel.getWorkflowPanel().getDrawPanel()
              .checkIfModuleIsFree(moduleData.getModuleName(), true);
        }
        if (isFree) {
          success = deleteModuleOnServer(client, moduleData, versionDeleteFlag,
              versionDeletionKey, versionDeletionValue);
        }
        else { // the module is used
          success = false;
          if (TRACER.isDebugEnabled()) {
            TRACER.debug("Selected module " + moduleData.getModuleName() + " is used in workflows");
          }
          IBISMessage.getInstance().showWarning(
              ServerModuleDeleteAction.this.getBaseTree(),
              BasePanel.getLangString("DeleteNotPossible", moduleData.getModuleName()),
              BasePanel.getLangString("ModuleUsedInWorkflows"));
        }

      }
      return success;
    }

    /**
     * Deletion is done by uploading the module's XML with a file type that encodes the operation;
     * the name carries the current client UID after "module.xml###". Two kinds of failure are told
     * apart: the "No module version deleted" message is recorded silently, and any other error
     * shows a dialog. Both return false.
     */
    private boolean deleteModuleOnServer(I_IBISClientInterface client,
        ModuleData moduleData, boolean versionDeleteFlag, String versionDeletionKey,
        String versionDeletionValue) {
      if (TRACER.isDebugEnabled()) {
        TRACER.debug("deleteModuleOnServer(client=..., moduleData=" + moduleData + ")");
      }
      byte[] xmlFile = DefaultModulesWriter.getModuleAsXml(moduleData,
          moduleData.getPluginName());
      try {
        String userGroup = ServerModules.getInstance().getUserGroup(
            moduleData.getModuleKey());
        String fileType = getFileType(userGroup, versionDeletionKey, versionDeletionValue);
        ByteArrayInputStream inStream = new ByteArrayInputStream(xmlFile);
        client.uploadFileUncompressed(CurrentUser.getName(),
            "module.xml###" + CurrentUser.getClientUID(),
            fileType, inStream);

        // Only a full deletion of an XSLT Converter, Execution Connector or XML Diff module also
        // deletes global variables, keyed as user name, "@" and module name.
        if (!versionDeleteFlag && ("XSLT Converter".equals(moduleData.getPluginName())
            || "Execution Connector".equals(moduleData.getPluginName())
            || "XML Diff".equals(moduleData.getPluginName()))) {
          GlobalVariableUtil.deleteGlobalVariableFromModule(
              CurrentUser.getName() + "@" + moduleData.getModuleName(), "");
        }

        return true;
      }
      catch (Exception e) {
        TRACER.error("Could not delete the module on the server.", e);
        if (e.getMessage() != null && e.getMessage().contains("No module version deleted")) {
          TRACER.error("Module(s) version were not found for deletion.");
          modulesNotDeleted.add(moduleData.getModuleName());
          return false;
        }
        IBISMessage.getInstance().showErrorByKey(ServerModuleDeleteAction.this.getBaseTree(), "",
            "InternalErrorDeleteUserModule", e);
      }

      return false;
    }

    /**
     * Built from the group and the runnable's own versionDeleteFlag field. With group g1, version
     * deletion, key K and value V the result is
     * "delete_user_module_group_versions_g1_versionDeletionKey_K_versionDeletionValue_V_". Full
     * deletion without a group yields just "delete_user_module".
     */
    private String getFileType(String userGroup, String versionDeletionKey,
        String versionDeletionValue) {
      String fileType;
      if (StringUtil.isSet(userGroup)) {
        if (versionDeleteFlag) {
          fileType = "delete_user_module_group_versions_" + userGroup;
        }
        else {
          fileType = "delete_user_module_group_" + userGroup;
        }
      }
      else {
        if (versionDeleteFlag) {
          fileType = "delete_user_module_versions";
        }
        else {
          fileType = "delete_user_module";
        }
      }

      if (versionDeleteFlag) {
        fileType = fileType + "_versionDeletionKey_" + versionDeletionKey
            + "_versionDeletionValue_" + versionDeletionValue + "_";
      }

      return fileType;
    }

    public boolean isModuleDeleted() {
      return moduleDeleted;
    }

    /**
     * Returns the runnable's own list, not a copy, so callers see every name added during the run.
     */
    public List<String> getModulesNotDeleted() {
      return modulesNotDeleted;
    }
  }

}
