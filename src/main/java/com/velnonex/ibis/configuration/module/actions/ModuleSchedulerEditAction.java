/*
 * Edits the scheduler settings of one module through a single-panel editor wizard and writes them
 * back to the module's properties file. perform takes a digest of the properties before the wizard
 * opens and, once the wizard is finished, marks the module modified only if the digest shows a
 * change, then saves and reopens the module editor. canPerform requires a selected module that
 * ModuleBlockedDetector does not report as blocked; canUseAction further limits the action to
 * Workflow Starter plugins and System Connector plugin group modules whose properties do not have
 * "ListenerConnector" set.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.ModuleMD5;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizard;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.module.wizard.SchedulerPanel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.workflowtool.utils.ModuleBlockedDetector;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public abstract class ModuleSchedulerEditAction extends AbstractToolsetAction{

	public ModuleSchedulerEditAction() {
		super(BasePanel.getLangString("EditScheduler"));
	}

	@Override
	public void perform(final ActionEvent event) throws VelnonexException {

		// No null check is made here; the method relies on a module node being selected, which
		// canPerform requires.
		ModuleTreeNode moduleTreeNode = getModuleTreeNode();
		ModuleData moduleData = moduleTreeNode.getModuleData();
		String moduleFileName = WorkSpace.getModulePropertiesFilePath(moduleData.getModuleName());
		ModulePropertyHandler modulePropertyHandler = new ModulePropertyHandler(moduleFileName);

		// The digest is taken from the same handler the wizard edits, before it is shown, so the
		// later isModified call can compare the edited values against the original state.
		ModuleMD5 modulePropertiesMD5 = new ModuleMD5(modulePropertyHandler);

		ModuleEditorWizard moduleEditorWizard = new ModuleEditorWizard(modulePropertyHandler, WizardMode.EDIT);
		moduleEditorWizard.addPanel("SchedulerPanel", new SchedulerPanel());
		// The wizard contains only the scheduler panel, and setFirst starts it on that panel.
		moduleEditorWizard.setFirst();
		moduleEditorWizard.showAsFrame(getLangString("EditScheduler"), false);

		// A wizard that was not finished skips everything below, so nothing is saved, marked or
		// reopened.
		if (moduleEditorWizard.finished()) {
			if (modulePropertiesMD5.isModified(modulePropertyHandler)) {
				// Status and last-update time change only for a real change; nodeChanged then
				// makes the local tree redraw this node.
				moduleData.setStatus("modified");
				moduleData.actualizeLastUpdate();
				BasePanel.getModuleEditorPanel().getLocalModuleTree()
						.getTreeModel().nodeChanged(moduleTreeNode);
			}

			// Saving happens whenever the wizard finishes, even when the digest reports no change.
			modulePropertyHandler.save();

			BasePanel.getModuleEditorPanel().getLocalModuleTree()
					.openModuleEditor(moduleTreeNode);
			// The menu and toolbar are switched to those of ModuleEditorPanel because the module
			// editor was just opened.
			BasePanel.myIBISConfigurationSuite
					.setMenuAndToolBar(ModuleEditorPanel.class.getName());
		}
	}

	@Override
	public boolean canPerform() {
		if (super.canPerform()) {
			if (getModuleTreeNode() != null && getModuleTreeNode().isModule()) {
				ModuleBlockedDetector detector = new ModuleBlockedDetector(getModuleTreeNode().getModuleData());
				return !detector.isBlocked();
			}
		}
		return false;
	}

	@Override
	public boolean canUseAction() {
		if (super.canUseAction()) {
			ModuleTreeNode selectedNode = getModuleTreeNode();
			if (selectedNode != null && selectedNode.isModule()) {
				if (containsScheduler(selectedNode)){
					// The properties file is read on each call, so the ListenerConnector check
					// reflects the current state of the file.
					String moduleFileName = WorkSpace.getModulePropertiesFilePath(selectedNode.getModuleData().getModuleName());
					IBISPropertyHandler propertyHandler = new IBISPropertyHandler(moduleFileName);
					return !propertyHandler.getBoolProperty("ListenerConnector");
				}
			}
		}
		return false;
	}

	private boolean containsScheduler(final ModuleTreeNode selectedNode) {
		// A Workflow Starter plugin counts as having a scheduler without checking the plugin
		// group.
		if (isWorkflowStarter(selectedNode)){
			return true;
		}
		return isSystemConnector(selectedNode);
	}

	private boolean isSystemConnector(final ModuleTreeNode selectedNode) {
		return selectedNode.isPluginGroup("System Connector");
	}

	private boolean isWorkflowStarter(final ModuleTreeNode selectedNode) {
		return selectedNode.isPlugin("Workflow Starter");
	}

	public abstract ModuleTreeNode getModuleTreeNode();
}
