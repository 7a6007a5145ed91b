/*
 * Turns the workflow-select property editor into a viewer: the edit button is forced enabled, the
 * clear button is hidden, and the dialog it opens is the module editor wizard in WizardMode.VIEW.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizard;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.property.editor.WorkflowSelectPropertyEditor;

public class WorkflowSelectPropertyViewer extends WorkflowSelectPropertyEditor {

	public WorkflowSelectPropertyViewer() {
		getEditButton().setEnabled( true );
		getClearButton().setVisible(false);
	}

	@Override
	public ModuleEditorWizard createDialog(ModulePropertyHandler mph) {
		return new ModuleEditorWizard( mph, WizardMode.VIEW );
	}
}
