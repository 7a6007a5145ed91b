/*
 * Read-only form of the listener settings edit panel. The parent constructor builds all
 * components, then every component in the panel is disabled. The endpoint URI options menu button
 * is then re-enabled only if the inherited check allows it. The description text depends on the
 * listener's mode.
 */
package com.velnonex.ibis.plugins.webservice.workflow;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

/**
 * The panel to view the basic settings of a web service listener.
 * The panel will be embedded into the dialog {@link ListenerWebServiceSettingsViewDialog}.
 *
 */
public class ListenerWebServiceSettingsViewPanel extends ListenerWebServiceSettingsEditPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new ListenerWebServiceSettingsViewPanel
	 * @param drawSurface 
	 * 
	 * @param workflow 
	 * @param webServiceSettings 
	 * @param moduleProperties 
	 * @param moduleData 
	 * @param wfModule 
	 */
	public ListenerWebServiceSettingsViewPanel(DrawPanelTechnicalWorkflowBase drawSurface,
		I_Workflow workflow, MapProperty webServiceSettings,
		IBISPropertyHandler moduleProperties, ModuleData moduleData,
		TechnicalWorkflowModule wfModule)
	{
		super(drawSurface, workflow, webServiceSettings, moduleProperties, moduleData, wfModule);
		
		// Must run after super, which creates the components, and it disables them recursively,
		// including the URI options button.
		ComponentUtils.setEnableComponents(this, false);
		// Restores the options button that the previous line disabled, so its menu can stay usable
		// in the view.
		uriOptionsMenuButton.setEnabled(isEnableEndpointAddressUriOptionsMenu());
	}

	@Override
	protected String getTitle() {
		return getLangString("WebServiceSettingsDialog.Listener.Title");
	}

	@Override
	protected String getDescription() {
		// EL mode takes precedence over partner link; when both hold, the EL description is shown.
		if (isELMode()) {
			return getLangString("WebServiceSettingsDialog.Listener.View.DescriptionEL");
		} else if (isUsePartnerLink()) {
			return getLangString("WebServiceSettingsDialog.Listener.View.DescriptionWithPartnerLink");
		} else {
			return getLangString("WebServiceSettingsDialog.Listener.View.Description");
		}
	}
	
	/**
	 * Reports the panel as read-only to the inherited logic, matching the disabled components.
	 */
	@Override
	protected boolean isReadOnly()
	{
		return true;
	}
	
	@Override
	public String getComponentName()
	{
		return "ViewListenerWebServiceSettings";
	}
}
