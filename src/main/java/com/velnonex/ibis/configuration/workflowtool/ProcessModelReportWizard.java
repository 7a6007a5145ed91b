/*
 * An edit-mode module wizard with two pages: the report data collector selection panel and the
 * workflow options panel. Both are registered under their class names. The selection panel is kept
 * in a field, so getSelectPanel returns the same instance the wizard shows.
 */
package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizard;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.plugins.reportdatacollector.ui.ReportDataCollectorPanel;
import com.velnonex.ibis.plugins.reportdatacollector.ui.ReportDataCollectorWorkflowOptionsPanel;
import com.velnonex.ibis.utils.IBISTracer;

public class ProcessModelReportWizard
	extends ModuleEditorWizard {

	@SuppressWarnings("unused")
	private static IBISTracer Tracer = IBISTracer.getTracer(ProcessModelReportWizard.class);

	/**
	 * Created with the wizard instance, so it exists before the constructor body registers it.
	 */
	ReportDataCollectorPanel mySelectPanel = new ReportDataCollectorPanel();

	public ProcessModelReportWizard(ModulePropertyHandler aPropertyHandler) {
		super(aPropertyHandler, WizardMode.EDIT);

		addPanel(ReportDataCollectorPanel.class.getName(), mySelectPanel);

		addPanel(ReportDataCollectorWorkflowOptionsPanel.class.getName(), new ReportDataCollectorWorkflowOptionsPanel());

		// Runs only after both pages have been added.
		setFirst();
	}

	/**
	 * @return the selectPanel
	 */
	public ReportDataCollectorPanel getSelectPanel() {
		return mySelectPanel;
	}

	@Override
	public String getComponentName() {
		return "ProcessModelReport";
	}

}
