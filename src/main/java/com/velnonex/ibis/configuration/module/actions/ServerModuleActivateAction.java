/*
 * Activates the selected "System Connector" server modules from a module tree. The selection is
 * flattened into module leaf nodes: plugin group nodes and plugin nodes are expanded recursively
 * and only server module nodes are kept. That list is cached in a field and cleared only in
 * canUseAction, so canUseAction must run before canPerform and perform for them to see the current
 * selection. canUseAction requires management rights on every leaf. canPerform also rejects
 * blocked modules and requires at least one inactive module. perform opens a progress dialog whose
 * runnable uploads an activated copy of each module's data, fetches pending events and then
 * reselects the tree nodes that were selected before.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleTagTreeNode;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ModuleVersionTreeNode;
import com.velnonex.ibis.configuration.module.PluginGroupTreeNode;
import com.velnonex.ibis.configuration.module.PluginTreeNode;
import com.velnonex.ibis.configuration.module.ServerModuleTree;
import com.velnonex.ibis.configuration.module.ServerModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;
import com.velnonex.ibis.configuration.workflowtool.utils.ModuleBlockedDetector;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public abstract class ServerModuleActivateAction extends AbstractToolsetAction {

  /**
   * Logging
   */
  private static final IBISTracer TRACER = IBISTracer.getTracer( ServerModuleActivateAction.class );


  /**
   * Tree whose selection is saved before activation and reapplied afterwards.
   */
  private final ServerModuleTree moduleTree;
  /**
   * Lazily built list of selected System Connector module leaves; null means it must be recomputed
   * from getModuleTreeNodes().
   */
  private List<ModuleTreeNode> technicalModuleNodes;



  /**
   * The action label comes from the "ActivateModule" language string.
   */
  public ServerModuleActivateAction(final ServerModuleTree moduleTree) {
    super(BasePanel.getLangString("ActivateModule"));
    this.moduleTree = moduleTree;
  }



  private ServerModuleTree getModuleTree() {
    return moduleTree;
  }



  @Override
  public void perform(final ActionEvent e) throws VelnonexException {
    // Uses the cached list, so it reflects the selection at the last canUseAction call.
    activateModules(getSelectedTechnicalModuleNodes());
  }



  /**
   * The dialog drives ActivateModulesRunnable with these nodes; the title is the singular text for
   * exactly one node and the plural text for any other count, including zero.
   */
  private void activateModules(final List<ModuleTreeNode> moduleTreeNodes) {
    final ProgressDialog dialog = new ProgressDialog(BasePanel.myIBISConfigurationSuite, new ActivateModulesRunnable(moduleTreeNodes)) {
      @Override
      public String getComponentName() {
        return "ActivateModules";
      }


      @Override
      protected String getDialogTitle() {
        if (moduleTreeNodes.size() == 1) {
          return ServerModuleActivateAction.this.getLangString("ActivateModule.ProgressDialog.Title");
        }
        else {
          return ServerModuleActivateAction.this.getLangString("ActivateModules.ProgressDialog.Title");
        }
      }
    };

    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeToOwner();
    dialog.setVisible(true);
  }



  @Override
  public boolean canUseAction() {
    // Clearing the cache forces the selection to be flattened again, so a changed selection is not
    // judged by a stale list.
    technicalModuleNodes = null;
    if (super.canUseAction()) {
      final List<ModuleTreeNode> nodes = getSelectedTechnicalModuleNodes();
      // An empty flattened selection (for example only non-System-Connector nodes selected)
      // disables the action.
      if (!nodes.isEmpty()) {
        // Check if the current user has rights to manage the selected nodes.
        for (final ModuleTreeNode node : nodes) {
          // A single node without management rights disables the action for the whole selection.
          if (!ModuleHelper.hasCurrentUserManagementRightsFor(node)) {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }



  @Override
  public boolean canPerform() {
    if (super.canPerform()) {
      final List<ModuleTreeNode> nodes = getSelectedTechnicalModuleNodes();
      if (!nodes.isEmpty()) {
        for (final ModuleTreeNode node : nodes) {
          // One blocked node disables the whole action, even if the other nodes are free.
          if (isBlockedModule(node)) {
            // This one selected node (module) is blocked. Block the action.
            return false;
          }
        }
        // Activation is only offered if there is something to activate; with three selected
        // modules that are all active this returns false.
        return isAtLeastOneNodeDeActivated(nodes);
      }
    }
    return false;
  }


  /**
   * Version nodes are mapped to their parent and tag nodes to their grandparent, so the detector
   * always examines the owning module's data. Nodes that are not modules are reported as blocked.
   */
  private boolean isBlockedModule(final ModuleTreeNode moduleTreeNode) {
    if (moduleTreeNode.isModule()) {
      ModuleTreeNode node = moduleTreeNode;
      if (moduleTreeNode instanceof ModuleVersionTreeNode) {
        node = (ModuleTreeNode) moduleTreeNode.getParent();
      }
      else if (moduleTreeNode instanceof ModuleTagTreeNode) {
        node = (ModuleTreeNode) moduleTreeNode.getParent().getParent();
      }
      final ModuleBlockedDetector detector = new ModuleBlockedDetector(node.getModuleData());
      return detector.isBlocked();
    }
    // Module Types and Groups count as blocked.
    return true;
  }



  /**
   * Recurses through plugin nodes and plugin group nodes in the same way as the selection
   * flattening. It returns true at the first inactive module leaf and ignores nodes of any other
   * kind.
   */
  private boolean isAtLeastOneNodeDeActivated(final List<ModuleTreeNode> nodes) {
    for (final ModuleTreeNode node : nodes) {
      if (isTechnicalModuleNode(node)) {
        if (!node.getModuleData().isActive()) {
          return true;
        }
      }
      else if (isTechnicalModuleGroupNode(node)) {
        final List<ModuleTreeNode> childNodes = TreeUtil.getChildNodes(node);
        if (isAtLeastOneNodeDeActivated(childNodes)) {
          return true;
        }
      }
      else if (isTechnicalModuleTypeNode(node)) {
        final List<ModuleTreeNode> childNodes = TreeUtil.getChildNodes(node);
        if (isAtLeastOneNodeDeActivated(childNodes)) {
          return true;
        }
      }
    }
    return false;
  }



  /**
   * Computes the flattened list once and reuses it until canUseAction resets the field.
   */
  List<ModuleTreeNode> getSelectedTechnicalModuleNodes() {
    if (technicalModuleNodes == null) {
      technicalModuleNodes = getSelectedTechnicalWorkflowNodes(getModuleTreeNodes());
    }
    return technicalModuleNodes;
  }



  /**
   * The result may hold the same leaf twice if a plugin node and one of its children are both
   * selected. ActivateModulesRunnable removes such duplicates.
   */
  private List<ModuleTreeNode> getSelectedTechnicalWorkflowNodes(final List<ModuleTreeNode> nodes) {
    final List<ModuleTreeNode> moduleNodes = new ArrayList<ModuleTreeNode>();
    for (final ModuleTreeNode node : nodes) {
      if (isTechnicalModuleNode(node)) {
        moduleNodes.add(node);
      }
      else if (isTechnicalModuleGroupNode(node)) {
        final List<ModuleTreeNode> childNodes = TreeUtil.getChildNodes(node);
        moduleNodes.addAll(getSelectedTechnicalWorkflowNodes(childNodes));
      }
      else if (isTechnicalModuleTypeNode(node)) {
        final List<ModuleTreeNode> childNodes = TreeUtil.getChildNodes(node);
        moduleNodes.addAll(getSelectedTechnicalWorkflowNodes(childNodes));
      }
    }
    return moduleNodes;
  }



  /**
   * Type level: a plugin group node inside the System Connector group.
   */
  private boolean isTechnicalModuleTypeNode(final ModuleTreeNode node) {
    return isSystemConnectorModule(node) && (node instanceof PluginGroupTreeNode);
  }



  /**
   * Group level: a plugin node inside the System Connector group.
   */
  private boolean isTechnicalModuleGroupNode(final ModuleTreeNode node) {
    return isSystemConnectorModule(node) && (node instanceof PluginTreeNode);
  }



  /**
   * Leaf level: a server module node inside the System Connector group; only these are activated.
   */
  private boolean isTechnicalModuleNode(final ModuleTreeNode node) {
    return isSystemConnectorModule(node) && (node instanceof ServerModuleTreeNode);
  }




  /**
   * A null node is never classified, so the recursive walks skip it.
   */
  private boolean isSystemConnectorModule(final ModuleTreeNode node) {
    if (node != null) {
      return node.isPluginGroup("System Connector");
    }
    return false;
  }



  /**
   * Subclasses supply the candidate nodes; they are flattened into the selection list.
   */
  public abstract List<ModuleTreeNode> getModuleTreeNodes();



  /**
   * Looks up the user group by module key and marks a clone active, so the active flag is set on
   * the copy rather than on the passed ModuleData. The clone is uploaded with a fixed check-in
   * comment key. Upload failures propagate as VelnonexException.
   */
  public static void activateModuleOnServer(final ModuleData moduleData) throws VelnonexException {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("activateModule(moduleData=" + moduleData + ")");
    }

    final String userGroup = ServerModules.getInstance().getUserGroup(moduleData.getModuleKey());
    final ModuleData moduleDataClone = (ModuleData) moduleData.clone();
    moduleDataClone.setActive(true);

    moduleDataClone.setCheckinComment("DefaultCommitCommentActivated");
    ModuleEditorPanel.uploadLocalModuleSettings(moduleDataClone, userGroup);
  }

  /**
   * Performs the activation inside the progress dialog, one step per distinct module leaf.
   */
  private class ActivateModulesRunnable extends ProgressDialogRunnable {

    /**
     * Distinct module leaves to activate; its size is the progress maximum.
     */
    private final List<ModuleTreeNode> moduleTreeNodes = new ArrayList<ModuleTreeNode>();



    public ActivateModulesRunnable(final List<ModuleTreeNode> moduleTreeNodesToActivate) {
      extractModuleTreeNodes(moduleTreeNodesToActivate, moduleTreeNodes);
    }



    /**
     * Duplicates are dropped with List.contains, so a leaf reached through two selected ancestors
     * is activated only once.
     */
    private void extractModuleTreeNodes(final List<ModuleTreeNode> nodesToCheck, final List<ModuleTreeNode> nodesToActivate) {
      for (final ModuleTreeNode nodeToCheck : nodesToCheck) {
        if (isTechnicalModuleNode(nodeToCheck)) {
          if (!nodesToActivate.contains(nodeToCheck)) {
            nodesToActivate.add(nodeToCheck);
          }
        }
        else if (isTechnicalModuleGroupNode(nodeToCheck)) {
          final List<ModuleTreeNode> childNodes = TreeUtil.getChildNodes(nodeToCheck);
          extractModuleTreeNodes(childNodes, nodesToActivate);
        }
        else if (isTechnicalModuleTypeNode(nodeToCheck)) {
          final List<ModuleTreeNode> childNodes = TreeUtil.getChildNodes(nodeToCheck);
          extractModuleTreeNodes(childNodes, nodesToActivate);
        }
      }
    }



    @Override
    public int getMaximumStepSize() {
      return moduleTreeNodes.size();
    }



    @Override
    public void startProgress() {
      // Captured before any upload, so the selection can be reapplied once activation and event
      // handling are done.
      final TreeState state = TreeUIUtil.saveTreeState(getModuleTree());
      final List<ModuleTreeNode> systemConnectorModules = new ArrayList<ModuleTreeNode>();
      // The input is already a list of distinct leaves, so this yields the same nodes in the same
      // order.
      extractSystemConnectorModules(moduleTreeNodes, systemConnectorModules);
      for (final ModuleTreeNode systemConnectorModule : systemConnectorModules) {
        setNextStep(ServerModuleActivateAction.this.getLangString("ActivateWorkflow.ProgressDialog.Action.ActivateModule", new String[] {
            systemConnectorModule.getModuleData().getModuleName()
        }));
        // A failure on one module is recorded with setException and the loop goes on with the
        // others; finally marks the step finished either way, so the progress still reaches its
        // maximum.
        try {
          activateModuleOnServer(systemConnectorModule.getModuleData());
        } catch (final VelnonexException e) {
          setException(e);
        } finally {
          setNextStepFinished();
        }
      }
      // Fetch pending IBIS events immediately.
      IBISEventWorkerThread.getInstance().getEventsImmediately();
      // The tree is a Swing component, so reselection is queued on the event dispatch thread.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          TreeUIUtil.selectAndScrollToSelectNodePaths(getModuleTree(), state.getSelectedNodePaths());
        }
      });

    }



    /**
     * Same walk and duplicate check as extractModuleTreeNodes, collecting into the given list.
     */
    private void extractSystemConnectorModules(final List<ModuleTreeNode> nodesToCheck, final List<ModuleTreeNode> systemConnectorModules) {
      for (final ModuleTreeNode nodeToCheck : nodesToCheck) {
        if (isTechnicalModuleNode(nodeToCheck)) {
          if (!systemConnectorModules.contains(nodeToCheck)) {
            systemConnectorModules.add(nodeToCheck);
          }
        }
        else if (isTechnicalModuleGroupNode(nodeToCheck)) {
          final List<ModuleTreeNode> childNodes = TreeUtil.getChildNodes(nodeToCheck);
          extractSystemConnectorModules(childNodes, systemConnectorModules);
        }
        else if (isTechnicalModuleTypeNode(nodeToCheck)) {
          final List<ModuleTreeNode> childNodes = TreeUtil.getChildNodes(nodeToCheck);
          extractSystemConnectorModules(childNodes, systemConnectorModules);
        }
      }
    }

  }
}
