package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.configuration.admin.SchedulerInfoDialog;
import com.velnonex.ibis.configuration.module.ModuleTagTreeNode;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ModuleVersionTreeNode;
import com.velnonex.ibis.configuration.module.ServerModuleTree;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Shows the scheduler properties of a module selected in a server module tree in a read-only info
 * dialog. The tree is passed in at construction and read by every method. canUseAction accepts
 * only selections made entirely of scheduler-bearing module nodes, and canPerform additionally
 * requires exactly one selected node.
 */
public class ModuleSchedulerViewAction extends AbstractToolsetAction {

	private final ServerModuleTree moduleTree;

	public ModuleSchedulerViewAction(final ServerModuleTree moduleTree) {
		super(BasePanel.getLangString("ShowSchedulerProperties"));
		this.moduleTree = moduleTree;
	}

    private ServerModuleTree getModuleTree() {
        return moduleTree;
    }

	@Override
	public void perform(final ActionEvent event) throws VelnonexException {
		ModuleTreeNode moduleTreeNode = getModuleTree().getSelectedNode();
		// The handler comes from the ServerModules singleton; when it returns null, no dialog is
		// opened.
		ModulePropertyHandler propertyHandler = ServerModules.getInstance().getModulePropertyHandler(moduleTreeNode);
		if (propertyHandler!=null){
			final SchedulerInfoDialog schedulerDialog = new SchedulerInfoDialog(getModuleTree(),propertyHandler);
			schedulerDialog.pack();
			schedulerDialog.pack();
			// The dialog is placed relative to its owner, the module tree, before it is made
			// visible.
			schedulerDialog.setLocationRelativeToOwner();
			schedulerDialog.setVisible(true);
		}
	}

	@Override
	public boolean canPerform() {
		if (super.canPerform()){
			// Several selected nodes disable the action even when each of them could be viewed.
			return getModuleTree().getSelectedNodeCount()==1;
		}
		return false;
	}

	@Override
	public boolean canUseAction() {
		if (super.canUseAction()){
			List<ModuleTreeNode> nodes = getModuleTree().getSelectedNodes();
			// Every selected node must be viewable; an empty selection skips the loop and returns
			// true, leaving canPerform's count check to reject it.
			for (ModuleTreeNode node : nodes) {
				if (canNotUseViewing(node)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private boolean canNotUseViewing(final ModuleTreeNode node) {
		// A node can be viewed only when it is a System Connector group or Workflow Starter
		// plugin, is a module, and is neither a version node nor a tag node; for example a
		// Workflow Starter version node is rejected.
		if ((node.isPluginGroup("System Connector") || node.isPlugin("Workflow Starter"))
			&& node.isModule()
			&& !(node instanceof ModuleVersionTreeNode )
			&& !(node instanceof ModuleTagTreeNode)){
			return false;
		}
		return true;
	}
}
