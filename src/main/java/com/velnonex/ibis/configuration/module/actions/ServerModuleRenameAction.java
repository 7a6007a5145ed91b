/*
 * Renames one or several server modules, taking the selection from a subclass through
 * getModuleTreeNodes, and can also be triggered with F2. It is offered when every selected node
 * grants management rights. It is enabled only when every node is an accessible module that is not
 * blocked and, with the server block option on, not used by a blocked server workflow. A single
 * selection goes through RenameModuleDialog. Several go through RenameModulesDialog after
 * protected modules are dropped, then rename on a worker thread behind a cancelable progress
 * dialog. Each rename sends RenameModuleServerCall and updates the local global variable cache.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleTagTreeNode;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ModuleVersionTreeNode;
import com.velnonex.ibis.configuration.module.dialogs.RenameModuleDialog;
import com.velnonex.ibis.configuration.module.dialogs.RenameModulesDialog;
import com.velnonex.ibis.configuration.servercalls.RenameModuleServerCall;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.workflowtool.utils.DiagramBlockedDetector;
import com.velnonex.ibis.configuration.workflowtool.utils.ModuleBlockedDetector;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.KeyStroke;

public abstract class ServerModuleRenameAction extends AbstractToolsetAction {

  private static final IBISTracer Tracer = IBISTracer.getTracer(ServerModuleRenameAction.class);

  /**
   * Minimum gap between heartbeats sent during a multi-module rename.
   */
  private static final int ONE_MINUTE_IN_MILLISECONDS = 60 * 1000;

  public ServerModuleRenameAction() {
    super(BasePanel.getLangString("RenameModule"));
    setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
  }


  @Override
  public void perform(ActionEvent evt) throws VelnonexException {
    List<ModuleTreeNode> selectedNodes = getModuleTreeNodes();
    // Exactly one node takes the single dialog path; any other count, including lists where some
    // nodes are not modules, takes the multiple path.
    if (selectedNodes.size() == 1) {
      renameSingleModule(selectedNodes.get(0));
    } else {
      renameMultipleModules(selectedNodes);
    }
  }

  @Override
  public boolean canUseAction() {
    if (super.canUseAction()) {
      List<ModuleTreeNode> nodes = getModuleTreeNodes();
      if (nodes == null || nodes.isEmpty()) {
        return false;
      }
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
    if (super.canPerform()) {
      List<ModuleTreeNode> selectedNodes = getModuleTreeNodes();

      if (selectedNodes == null || selectedNodes.isEmpty()) {
        return false;
      }
      for (ModuleTreeNode node : selectedNodes) {
        if (canNotPerformOnModuleTreeNode(node)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Returns true when the node must disable the action: it is not a module, it is not accessible
   * to the user, or, with blocking enabled, it or a workflow using it is blocked.
   */
  private boolean canNotPerformOnModuleTreeNode(ModuleTreeNode node) {
    if (!node.isModule() || !node.getModuleData().isAccessibleByUser()) {
      return true;
    }

    // version and tag nodes are checked through their module node
    ModuleTreeNode moduleNode = node;
    if (node instanceof ModuleVersionTreeNode) {
      moduleNode = (ModuleTreeNode) node.getParent();
    } else if (node instanceof ModuleTagTreeNode) {
      moduleNode = (ModuleTreeNode) node.getParent().getParent();
    }
    ModuleBlockedDetector detector = new ModuleBlockedDetector(moduleNode.getModuleData());
    // With the server block option off, blocking is ignored and the node passes.
    if (detector.isServerBlockElementOptionEnabled()) {
      if (detector.isBlocked()) {
        return true;
      }
      if (isReferencedDiagramBlocked(moduleNode.getModuleData())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Collects all server workflows that contain a technical module with this module's name and
   * returns true as soon as one of them is blocked.
   */
  private boolean isReferencedDiagramBlocked(ModuleData moduleData) {
    Collection<I_Workflow> serverWorkflows = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(WorkflowSelectorFactory.containsTechnicalModule(moduleData.getModuleName()));
    //we need to check for each found workflow if it is blocked
    for (I_Workflow serverWorkflow : serverWorkflows) {
      DiagramBlockedDetector detector = new DiagramBlockedDetector(serverWorkflow);
      if (detector.isBlocked()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Subclasses supply the selection; a null or empty result disables the action in both
   * canUseAction and canPerform.
   */
  public abstract List<ModuleTreeNode> getModuleTreeNodes();

  private void renameSingleModule(ModuleTreeNode moduleTreeNode) {
    ModuleData moduleData = moduleTreeNode.getModuleData();
    // Protected modules are never renamed on this path; the user only sees an information message.
    if (moduleData.isProtected()) {
      IBISMessage.getInstance().showInformation(getLangString("RuntimeLicense.ProtectedModule.NoRenaming"));
      return;
    } else {
      RenameModuleDialog dialog = new RenameModuleDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(), moduleData.getModuleName());
      dialog.pack();
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);
      if (!dialog.isCanceled()) {
        renameModule(dialog.getOldName(), dialog.getNewName());
        // Events are fetched only after an accepted dialog; a cancel leaves them untouched.
        IBISEventWorkerThread.getInstance().getEventsImmediately();
      }
    }
  }

  private void renameMultipleModules(List<ModuleTreeNode> moduleTreeNodes) {
    // Walks backwards so that remove(i) cannot shift entries not yet visited. Only protected
    // modules are removed, non-module nodes stay, and the passed list itself is changed.
    for (int i = moduleTreeNodes.size() - 1; i >= 0; i--) {
      ModuleTreeNode moduleTreeNode = moduleTreeNodes.get(i);
      if (moduleTreeNode.isModule()) {
        ModuleData moduleData = moduleTreeNode.getModuleData();
        if (moduleData.isProtected()) {
          moduleTreeNodes.remove(i);
        }
      }
    }

    // If every selected module was protected, this returns without any message.
    if (moduleTreeNodes.isEmpty()) {
      return;
    }

    final RenameModulesDialog dialog = new RenameModulesDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(), moduleTreeNodes);
    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeToOwner();
    dialog.setVisible(true);
    if (!dialog.isCanceled()) {
      final List<RenameModulesDialog.ModuleToRename> modulesToRename = dialog.getModulesToRename();
      WorkerDialog progressDialog = new WorkerDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(), null);
      progressDialog.setWorker(new IBISWorkerThread() {
        @Override
        public void run() {
          // The event worker stays disabled for the whole loop and is re-enabled in finally, with
          // events fetched at once, even when the loop returns on cancel or throws.
          IBISEventWorkerThread.getInstance().setEnabled(false);
          try {
            long lastHeartbeatCall = System.currentTimeMillis();
            for (RenameModulesDialog.ModuleToRename moduleToRename : modulesToRename) {
              // Null entries in the dialog's result are skipped.
              if (moduleToRename != null) {
                // Cancel is checked before each rename; renames already sent remain done.
                if (progressDialog.isCanceled()) {
                  return;
                }
                renameModule(moduleToRename.getOldModuleName(), moduleToRename.getNewModuleName());
                // For example, if the run starts at 0 ms and a rename finishes at 61000 ms, 0 +
                // 60000 < 61000 triggers a heartbeat and the timer resets to 61000.
                if (lastHeartbeatCall + ONE_MINUTE_IN_MILLISECONDS < System.currentTimeMillis()) {
                  // keep the session alive during long renaming runs
                  IBISEventWorkerThread.getInstance().sendHeartbeat();
                  lastHeartbeatCall = System.currentTimeMillis();
                }
              }
            }
          } finally {
            IBISEventWorkerThread.getInstance().setEnabled(true);
            IBISEventWorkerThread.getInstance().getEventsImmediately();
          }
        }
      });
      progressDialog.setWorkerName(getLangString("modules.rename.progress"));
      progressDialog.setWorkerInfo(null);
      progressDialog.setCancelable(true);
      progressDialog.setDisplayError(true);
      progressDialog.setLocationRelativeTo(BasePanel.getModuleEditorPanel());
      progressDialog.show();
    }
  }

  private void renameModule(String oldModuleName, String newModuleName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("renameModule(client=..., oldModuleName=" + oldModuleName + ", newModuleName=" + newModuleName + ")");
    }
    // Does nothing when the new name is unset or unchanged, so renaming A to A sends no call.
    if (StringUtil.isSet(newModuleName) && !oldModuleName.equals(newModuleName)) {
      try {
        RenameModuleServerCall call = new RenameModuleServerCall(oldModuleName, newModuleName);
        call.sendWithBlockingInstance();
        //local update for global variables cache
        GlobalVariableUtil.renameModuleUpdateGVCache(
                CurrentUser.getName() + '@' + newModuleName,
                CurrentUser.getName() + '@' + oldModuleName);
      } catch (VelnonexException ex) {
        // The exception is caught here, so in the multi-module loop a failed rename is reported
        // and the loop moves on to the next module.
        Tracer.error("Could not rename the server module!", ex);
        IBISMessage.getInstance().showErrorByKey(getLangString("RenameModuleFailed"), ex);
      }
    }
  }
}
