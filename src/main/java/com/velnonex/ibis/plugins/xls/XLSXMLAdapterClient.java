/*
 * Registers the spreadsheet adapter with the module configuration UI. It supplies its display
 * name, its component name and a new XLSXMLWizardPanel as the first wizard step. It also reports
 * that the module editor is not shown inside the wizard.
 */
package com.velnonex.ibis.plugins.xls;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.utils.IBISTracer;

public class XLSXMLAdapterClient extends AbstractModulePlugin implements I_ModulePlugin {

	private static IBISTracer Tracer = IBISTracer.getTracer(XLSXMLAdapterClient.class);
	
	public XLSXMLAdapterClient()
	{
		Tracer.debug("XLSXMLAdapterClient()");
	}
	
	@Override
	public String getPluginName() {
		return "XLS-XML Adapter";
	}
	
  @Override
  public ModuleEditorWizardBasePanel getFirstWizardPanel() {
    // Returns a new panel on each call, so no panel state carries over between wizard runs.
    return new XLSXMLWizardPanel();
  }
	
  @Override
  public String getComponentName() {
    return "XLSXMLClient";
  }
	
  @Override
  public boolean isShowModuleEditorInWizard() {
    return false;
  }
}
