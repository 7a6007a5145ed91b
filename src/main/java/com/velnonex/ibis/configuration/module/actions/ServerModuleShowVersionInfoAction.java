/*
 * Opens ModuleVersionDialog for the selected module version node in the server module tree.
 * canUseAction requires a selection whose selected node is a ModuleVersionTreeNode, and canPerform
 * requires exactly one selected node. perform casts the node without checking and relies on those
 * two checks.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ModuleVersionTreeNode;
import com.velnonex.ibis.configuration.module.ServerModuleTree;
import com.velnonex.ibis.configuration.module.dialogs.ModuleVersionDialog;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class ServerModuleShowVersionInfoAction extends AbstractToolsetAction {

  private final ServerModuleTree moduleTree;

  public ServerModuleShowVersionInfoAction(final ServerModuleTree moduleTree) {
    super(BasePanel.getLangString("ShowVersionInformation"));
    this.moduleTree = moduleTree;
  }

  private ServerModuleTree getModuleTree() {
    return moduleTree;
  }

  @Override
  public void perform(ActionEvent evt) throws VelnonexException {
    ModuleVersionTreeNode tagNode = (ModuleVersionTreeNode) getModuleTree().getSelectedNode();
    ModuleVersionDialog moduleVersionDialog = new ModuleVersionDialog(getModuleTree(), tagNode);
    moduleVersionDialog.pack();
    moduleVersionDialog.pack();
    //set frame relatively to workbench
    moduleVersionDialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite.getParentFrame());
    moduleVersionDialog.setVisible(true);
  }

  @Override
  public boolean canPerform() {
    if(super.canPerform()) {
      return getModuleTree().getSelectedNodeCount() == 1 ;
    }
    return false;
  }

  @Override
  public boolean canUseAction() {
    // With no selection, getSelectedNode is never reached and the action is not offered.
    if(super.canUseAction() && getModuleTree().getSelectedNodeCount() > 0) {
      ModuleTreeNode node = getModuleTree().getSelectedNode();
      return (node instanceof ModuleVersionTreeNode);
    }
    return false;
  }
}
