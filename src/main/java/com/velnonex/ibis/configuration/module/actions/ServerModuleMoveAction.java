/*
 * Lets the user move one or more selected server modules of a single type to another owner, which
 * they pick in a dialog tree. The action is offered only when every selected node grants the
 * current user management rights. It is enabled only when all selected nodes are unblocked modules
 * of one type. perform then opens MoveModulesDialog, whose tree ModuleTypeFilers limits to nodes
 * the current user may edit, and sends MoveModulesServerCall with the chosen target. Pending
 * server events are fetched right after the call, whether it succeeded or failed.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.BaseModuleTree;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModuleTree;
import com.velnonex.ibis.configuration.servercalls.MoveModulesServerCall;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.trees.DiagramTypesFilter;
import com.velnonex.ibis.configuration.workflowtool.utils.ModuleBlockedDetector;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

public class ServerModuleMoveAction extends AbstractToolsetAction {
  private static final IBISTracer TRACER = IBISTracer.getTracer(ServerModuleMoveAction.class);

  /**
   * Source of the selection this action works on; it also serves as the parent component of the
   * target dialog.
   */
  private final ServerModuleTree moduleTree;

  public ServerModuleMoveAction(ServerModuleTree moduleTree) {
    super(BasePanel.getLangString("MoveWorkflowOrGroup"));
    this.moduleTree = moduleTree;
  }

  private ServerModuleTree getModuleTree() {
    return moduleTree;
  }

  @Override
  public void perform(ActionEvent evt) throws VelnonexException {
    List<ModuleTreeNode> nodes = getSelectedNodes();
    // The type rule is checked again here, so a selection that changed after enabling does nothing
    // instead of sending a mixed move.
    if (containsOnlyModuleNodesFromSameType(nodes)) {
      moveModules(nodes);
    }
  }

  @Override
  public boolean canUseAction() {
    if (super.canUseAction()) {
      List<ModuleTreeNode> nodes = getSelectedNodes();
      return canUserManageDiagrams(nodes);
    }
    return false;
  }
  
  /**
   * A null or empty list gives false, any node without management rights gives false, and only a
   * non-empty list where every node has rights gives true.
   */
  private boolean canUserManageDiagrams(List<ModuleTreeNode> nodes) {
	if (nodes != null && !nodes.isEmpty()) {
      for (ModuleTreeNode node : nodes) {
        if (!ModuleHelper.hasCurrentUserManagementRightsFor(node)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean canPerform() {
    return super.canPerform() &&
        canMove();
  }

  private boolean canMove() {
    List<ModuleTreeNode> nodes = getSelectedNodes();
    if (containsOnlyModuleNodesFromSameType(nodes)) {
      return canMoveDiagrams(nodes);
    }
    return false;
  }

  /**
   * Returns false at the first non-module node or the first type that differs from the first
   * node's type. For example, types Utilities, Utilities give true, while Utilities, Format
   * Adapter stop at the second node with false. An empty list gives true because the loop never
   * runs.
   */
  private boolean containsOnlyModuleNodesFromSameType(final List<ModuleTreeNode> nodes) {
    String oneAndOnlyType = null;
    for (ModuleTreeNode node : nodes) {
      if (!node.isModule()) {
        return false;
      }
      // check the types
      if (oneAndOnlyType == null) {
        oneAndOnlyType = node.getModuleData().getType();
      }
      if (!oneAndOnlyType.equals(node.getModuleData().getType())) {
        return false;
      }
    }
    // all tests passed
    return true;
  }

  /**
   * Stops at the first node that is blocked or lacks management rights; the blocking check runs
   * first for each node.
   */
  private boolean canMoveDiagrams(final List<ModuleTreeNode> nodes) {
    for (ModuleTreeNode node : nodes) {
      // all modules must have management rights and may not be blocked
      if (isBlocked(node) || !hasUserManagementRights(node)) {
        return false;
      }
    }
    // all good
    return true;
  }

  private boolean hasUserManagementRights(final ModuleTreeNode node) {
    return getUserManagementRights(node);
  }

  boolean getUserManagementRights(final ModuleTreeNode node) {
    return ModuleHelper.hasCurrentUserManagementRightsFor(node);
  }

  private boolean isBlocked(ModuleTreeNode node) {
    ModuleBlockedDetector detector = getModuleBlockedDetector(node.getModuleData());
    return detector.isBlocked();
  }

  /**
   * A new detector is built for each node on every check, so the blocked state is read fresh each
   * time.
   */
  ModuleBlockedDetector getModuleBlockedDetector(ModuleData node) {
    return new ModuleBlockedDetector(node);
  }

  List<ModuleTreeNode> getSelectedNodes() {
    return getModuleTree().getSelectedNodes();
  }

  private void moveModules(List<ModuleTreeNode> nodesToMove) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("moveModules(node=" + nodesToMove + ")");
    }
    //Provide a dialog for picking a target module
    MoveModulesDialog dlg = new MoveModulesDialog(getModuleTree(), nodesToMove.get(0).getUser() + nodesToMove.get(0).getUserGroup());
    // Dialog size and position are stored under this options key, so the dialog reopens with its
    // last bounds.
    dlg.setPersistableDialogBounds(WorkbenchDiagramDesignerOptions.LastMoveWorkflowsBounds);
    dlg.setLocationRelativeToOwner();
    dlg.setVisible(true);
    // On cancel nothing is sent and no events are fetched.
    if (!dlg.isCanceled()) {
      ModuleTreeNode targetTreeNode = dlg.getSelectedModuleTreeNode();
      try {
        MoveModulesServerCall call = new MoveModulesServerCall(targetTreeNode, nodesToMove);
        call.sendWithBlockingInstance();
      }
      catch (VelnonexException ex) {
        TRACER.error("Could not move the server modules !", ex);
        IBISMessage.getInstance().showErrorByKey("MoveModulesFailed", ex);
      }
      finally {
        //fetch pending server events right away
        IBISEventWorkerThread.getInstance().getEventsImmediately();
      }
    }
  }

  /**
   * Modal-style picker of the target node; getSelectedModuleTreeNode is read only after the dialog
   * closes without cancel.
   */
  private static class MoveModulesDialog extends AbstractDialog {

    private BaseModuleTree chooseTargetModuleTree;

    private final String userOrUserGroup;

    /**
     * These five type names are handed to ModuleTypeFilers, which passes them to
     * DiagramTypesFilter as the module types to ignore.
     */
    final String[] allTypes = new String[]{"Workflow Controls", "Utilities", "System Connector", "Format Adapter", "Data Converter"};


    public MoveModulesDialog(Component parent, String userOrUserGroup) {
      super(parent);
      buildDialog();
      this.userOrUserGroup = userOrUserGroup;
      // expandAll must follow buildDialog, because chooseTargetModuleTree is assigned only in
      // createInputPane.
      chooseTargetModuleTree.expandAll();
    }

    public ModuleTreeNode getSelectedModuleTreeNode() {
      return chooseTargetModuleTree.getSelectedNode();
    }

    @Override
    protected String getDialogTitle() {
      return getLangString("MoveModule.Dialog.Title");
    }

    @Override
    protected String getDialogDescription() {
      return null;
    }

    @Override
    protected JComponent getFirstFocusComponent() {
      return chooseTargetModuleTree;
    }

    @Override
    protected boolean validateDialog() {
      ModuleTreeNode selectedNode = chooseTargetModuleTree.getSelectedNode();
      if (selectedNode == null) {
        return showError(this.chooseTargetModuleTree, "MoveModule.Error.NoSelection");
      }
      // Built as user group followed by user of the selected target node.
      String userOrUserGroupFromTarget = selectedNode.getUserGroup() + selectedNode.getUser();
      if (userOrUserGroup != null && userOrUserGroup.equals(userOrUserGroupFromTarget)) {
        return showError(this.chooseTargetModuleTree, "MoveWorkflowOrGroup.Error.SameTarget");
      }
      return true;
    }

    @Override
    protected JComponent createInputPane() {
      chooseTargetModuleTree = new BaseModuleTree() {
        @Override
        public String getComponentName() {
          return "MoveModuleTree";
        }
      };
      // Both branches return treeNode.isLeaf(), so every node is a leaf exactly when it has no
      // children.
      chooseTargetModuleTree.getTM().setLeafFilter(treeNode -> {
        if (treeNode instanceof ModuleTreeNode) {
          return treeNode.isLeaf();
        }
        return treeNode.isLeaf();
      });
      chooseTargetModuleTree.getTM().setFilter(new ModuleTypeFilers(allTypes));
      // Fills the tree with server modules for the current user's name, group and super group.
      chooseTargetModuleTree.openServerModules(CurrentUser.getName(), CurrentUser.getGroup(), CurrentUser.getSuperGroup());
      DialogGroupPanel pane = new DialogGroupPanel(getLangString("MoveModule.Dialog.Target"),
          new BorderLayout());
      pane.add(ScrollPaneFactory.createScrollPane(chooseTargetModuleTree), BorderLayout.CENTER);
      //now put it in a rowlayout
      JPanel inputPane = new JPanel(new RowLayout());
      inputPane.setBorder(AbstractDialog.INPUT_PANE_BORDER);
      inputPane.add(pane, "fill");
      return inputPane;
    }

    @Override
    public String getComponentName() {
      return "MoveModules";
    }
  }

  /**
   * Narrows the target tree beyond the superclass filter. The root is always kept. Any other
   * ModuleTreeNode is kept only if the current user may edit workflows of its diagram type at the
   * node owner's level: user, user group or super user group. Nodes of other classes, and owners
   * matching none of these levels, are rejected.
   */
  private static class ModuleTypeFilers extends DiagramTypesFilter {

    public ModuleTypeFilers(String[] moduleTypesToIgnore) {
      super(moduleTypesToIgnore);
    }

    @Override
    public boolean accepts(DefaultMutableTreeNode treeNode) {
      if (super.accepts(treeNode)) {
        if (treeNode instanceof ModuleTreeNode) {
          ModuleTreeNode moduleTreeNode = (ModuleTreeNode) treeNode;
          if (moduleTreeNode.isRoot()) {
            return true;
          }

          if (moduleTreeNode.getOwner().isUser()) {
            return CurrentUser.canEditWorkflowsInHisUser(getDiagramType(moduleTreeNode));
          } else if (moduleTreeNode.getOwner().isUserGroup()) {
            return CurrentUser.canEditWorkflowsInHisUserGroup(getDiagramType(moduleTreeNode));
          } else if (moduleTreeNode.getOwner().isSuperUserGroup()) {
            return CurrentUser.canEditWorkflowsInHisSuperUserGroup(getDiagramType(moduleTreeNode));
          }
        }
      }
      return false;
    }

    /**
     * A module gives its own type; any other node gives its plugin group, or "technical" when that
     * group is not set. For example, a group node with an unset plugin group yields "technical".
     */
    private String getDiagramType(ModuleTreeNode moduleTreeNode) {
      if (moduleTreeNode.isModule()) {
        return moduleTreeNode.getModuleData().getType();
      } else {
        return StringUtil.isSet(moduleTreeNode.getPluginGroup()) ? moduleTreeNode.getPluginGroup() : "technical";
      }
    }
  }
}
