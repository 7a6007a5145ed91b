/*
 * Presents the report data collector as a module plugin: it supplies a display name and a
 * component name, gives the wizard a fresh ReportDataCollectorPanel as its first page, and answers
 * false when asked whether the module editor is shown in the wizard.
 */
package com.velnonex.ibis.plugins.reportdatacollector;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.reportdatacollector.ui.ReportDataCollectorPanel;

public class IBISReportDataCollectorClient extends AbstractModulePlugin
    implements I_ModulePlugin
{

    @Override
    public String getPluginName()
    {
	return "Report Data Collector";
    }

    // --------------------------------------------------------------------------------------------------

    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel()
    {
	// A new panel is built on each call, so no panel state carries over from one wizard run to the
	// next.
	return new ReportDataCollectorPanel();
    }

    // --------------------------------------------------------------------------------------------------

    @Override
    public String getComponentName()
    {
	return "ReportDataCollectorClient";
    }

    // --------------------------------------------------------------------------------------------------

    @Override
    public boolean isShowModuleEditorInWizard()
    {
	return false;
    }

    // --------------------------------------------------------------------------------------------------

}
