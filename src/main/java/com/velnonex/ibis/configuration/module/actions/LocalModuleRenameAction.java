/*
 * Renames a module in the local workspace through a dialog. A copy is created under the new name,
 * references in local workflows and in the global-variable cache are moved to it, and the old
 * module is deleted. Afterwards the new module is opened either in the module editor or in the
 * current workflow drawing. Subclasses provide the node to rename and may provide a drawing panel.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.dialogs.RenameModuleDialog;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public abstract class LocalModuleRenameAction extends AbstractToolsetAction {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(LocalModuleRenameAction.class);
	
	/**
	 * F2 with no modifier keys.
	 */
	public static final KeyStroke KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
	
	public LocalModuleRenameAction() {
		super(BasePanel.getLangString("RenameModule"));
		setAcceleratorKey(KEY_STROKE);
	}

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		
		ModuleTreeNode moduleTreeNode = getModuleTreeNode();
		String oldModuleName = moduleTreeNode.getModuleData().getModuleName();
		
		RenameModuleDialog dialog = new RenameModuleDialog(BasePanel.myIBISConfigurationSuite, oldModuleName);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
		if (!dialog.isCanceled()) {
			String newModuleName = dialog.getNewName();
			renameModule(moduleTreeNode, oldModuleName, newModuleName);
		}
	}
	
	/**
	 * The old module's unsaved edits are saved before the copy is made, and it is deleted only
	 * after the workflows and cache point to the new name. If checking the module being edited
	 * throws, the check is logged and treated as not being edited.
	 */
	private void renameModule(ModuleTreeNode moduleTreeNode, String oldModuleName, String newModuleName) {
		boolean moduleIsCurrentlyInModuleEditor = false;
		try {
			String nameOfModuleInEditMode = BasePanel.getModuleEditorPanel().getLocalModulePropertyPanel().getCurrentModuleName();
			moduleIsCurrentlyInModuleEditor = StringUtil.isSet(nameOfModuleInEditMode) && oldModuleName.equals(nameOfModuleInEditMode);
		} catch (Exception ex) {
			if (Tracer.isInfoEnabled()) Tracer.info("Could not check if the renamed module is currently in the module editor.", ex);
		}
		
		BasePanel.getModuleEditorPanel().saveCurrentModule();
		ModuleTreeNode newModuleTreeNode = LocalModuleCopyAction.createModuleCopyFile(newModuleName, moduleTreeNode);
		
		// Rename the module in all local workflows
		BasePanel.getWorkflowPanel().renameModuleInLocalWorkflows(oldModuleName, newModuleName);
		BasePanel.getWorkflowPanel().forceTechnicalWorkflowsModelReload();

		//rename in Global Variable Usages
		GlobalVariableUtil.renameModuleUpdateGVCache(CurrentUser.getName() + "@" + newModuleName, CurrentUser.getName() + "@" + oldModuleName);
		
		// Delete module
		LocalModuleDeleteAction.deleteModule(moduleTreeNode);
		BasePanel.getModuleEditorPanel().saveLocalModules();

		// open the module in the Module Editor (but only in case it is actually
		// the Module Editor/Workflow Designer that we are currently looking at)
		if (getDrawPanel() == null) {
			BasePanel.getModuleEditorPanel().getLocalModuleTree().openModuleEditor(newModuleTreeNode);
			BasePanel.myIBISConfigurationSuite.setMenuAndToolBar(ModuleEditorPanel.class.getName());
		} else {
			// When a workflow drawing is shown, the editor is only switched to the new module if
			// the old module was the one being edited.
			if (moduleIsCurrentlyInModuleEditor) {
				BasePanel.getModuleEditorPanel().getLocalModuleTree().openModuleEditor(newModuleTreeNode);
			}
			
			// update the currently shown workflow and select the renamed module
			DrawPanel drawPanel = getDrawPanel();
			drawPanel.showWorkflow(drawPanel.getCurrentWorkflowTreeNode(), drawPanel.getVisibleRect());
			drawPanel.scrollToAndSelectModule(null, newModuleName, true);
		}
	}
	
	/**
	 * Returns null here, which makes renameModule open the module editor. A subclass returns its
	 * panel to keep the workflow view instead.
	 */
	public DrawPanel getDrawPanel() {
		return null;
	}

	@Override
	public boolean canPerform() {
		if (super.canPerform()) {
			ModuleTreeNode node = getModuleTreeNode();
			if (node != null && node.isModule()) {
				// Only modules whose data reports them as new can be renamed. A null node or a
				// non-module node disables the action.
				return node.getModuleData().isNew(); // only new modules can be renamed
			}
		}
		return false;
	}
	
	public abstract ModuleTreeNode getModuleTreeNode();

}
