/*
 * Wizard entry point of the workflow starter connector. It gives the plugin's display and
 * component names and opens the scheduler panel first, which then chains to the message panel.
 */
package com.velnonex.ibis.plugins.workflowstarter;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.workflowstarter.panels.IBISWorkflowStarterSchedulerPanel;
import com.velnonex.ibis.utils.IBISTracer;

public class IBISWorkflowStarterClient extends AbstractConnectorPlugin implements I_ModulePlugin {

	 static IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowStarterClient.class);
	
	@Override
	public String getPluginName() {
		return "Workflow Starter";
	}

	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new IBISWorkflowStarterSchedulerPanel();
	}

	public String getComponentName() {
		return "WorkflowStarterClient";
	}

	/**
	 * Returning false keeps the module editor out of the wizard steps.
	 */
	public boolean isShowModuleEditorInWizard() {
		return false;
	}

}
