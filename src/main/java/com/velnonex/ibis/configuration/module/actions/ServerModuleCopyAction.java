/*
 * Copies one server module under a new name. canPerform requires exactly one selected module node
 * with data on which the current user has management rights. perform refuses protected modules and
 * servers with a runtime license, then asks for the new name in a dialog. Unless the dialog is
 * canceled, the copy is requested through the blocking client and pending events are fetched; any
 * failure is logged and shown to the user.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.dialogs.CopyModuleDialog;
import com.velnonex.ibis.configuration.ui.tree.actions.CopyTreeNodesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;

public abstract class ServerModuleCopyAction extends CopyTreeNodesAction<ModuleTreeNode> {

  /**
   * Logging
   */
  private static final IBISTracer Tracer = IBISTracer.getTracer( ServerModuleCopyAction.class );


  public ServerModuleCopyAction() {
    super(BasePanel.getLangString("CopyModule"));
  }


  @Override
  public boolean canPerform() {
    // Exactly one selected node is required, so copyEntries can rely on the first list element.
    if (super.canPerform() && getBaseTree().getSelectedNodeCount() == 1) {
      final ModuleTreeNode node = getBaseTree().getSelectedNode();
      if (node.isModule() && ModuleHelper.hasCurrentUserManagementRightsFor(node)) {
        return node.getModuleData() != null;
      }
    }
    return false;
  }


  @Override
  public void perform(final ActionEvent e) throws VelnonexException {
    final ModuleTreeNode node = getBaseTree().getSelectedNode();
    final ModuleData moduleData = node.getModuleData();

    // Protected modules cannot be copied; only a message is shown.
    if (moduleData.isProtected()) {
      IBISMessage.getInstance().showInformation(getLangString("RuntimeLicense.ProtectedModule.NoCopy"));
      return;
    }
    // A runtime license forbids creating modules, and a copy creates one.
    if(CurrentUser.isOnServerWithRuntimeLicense()){
      IBISMessage.getInstance().showInformation(BasePanel.getLangString("RuntimeLicense.Modules.NoCreate"));
      return;
    }

    copyEntries(getBaseTree().getSelectedNodes());
  }

  /**
   * Only the first node is used; the old name pre-fills the dialog.
   */
  private void copyEntries(final List nodesToCopy) {
    final ModuleData moduleData = ((ModuleTreeNode) nodesToCopy.get(0)).getModuleData();
    final String oldModuleName = moduleData.getModuleName();
    final CopyModuleDialog dialog = new CopyModuleDialog(BasePanel.myIBISConfigurationSuite, oldModuleName);

    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeToOwner();
    dialog.setVisible(true);

    // A canceled dialog ends the action without any server call.
    if (dialog.isCanceled()) {
      return;
    }

    final I_IBISClientInterface client = IBISClient.getBlockingInstance();
    // Without a blocking client instance nothing is copied and no message is shown.
    if (client != null) {
      final String newModuleName = dialog.getModuleName();
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Copying the module '"+oldModuleName+"' to '"+newModuleName+"'.");
      }
      try {
        // The command string combines "copy_module###" with the client UID, passing the old module
        // name and the new name.
        client.createObject(CurrentUser.getName(), oldModuleName, "copy_module###" + CurrentUser.getClientUID(), newModuleName);
        IBISEventWorkerThread.getInstance().getEventsImmediately();
      }
      catch (final Exception ex) {
        Tracer.error("Could not copy the module '"+oldModuleName+"' to '"+newModuleName+"'.", ex);
        IBISMessage.getInstance().showError(ex);
      }
    }
  }
}
