package com.velnonex.ibis.plugins.webservice.workflow;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.plugins.webservice.WebServiceConnectorUtil;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.ActionEvent;

/**
 * Action to view the web service module properties based on WSDL and XSD/XPath.
 *
 */
public class WebServiceSettingsViewAction extends AbstractToolsetAction
{
	/**
	 * The data to draw on.
	 */
	private DrawPanelTechnicalWorkflowBase drawSurface = null;
	/**
	 * The WebServiceConnector module.
	 */
	private TechnicalWorkflowModule drawElement = null;
	/**
	 * The module data.
	 */
	private ModuleData moduleData = null;
	
	/**
	 * Create a new WebServiceSettingsViewAction.
	 * 
	 * @param drawSurface the data to draw on.
	 * @param drawElement the WebServiceConnector module.
	 * @param moduleData the module data.
	 */
	public WebServiceSettingsViewAction(DrawPanelTechnicalWorkflowBase drawSurface,
		TechnicalWorkflowModule drawElement, ModuleData moduleData)
	{
		this.drawSurface = drawSurface;
		this.drawElement = drawElement;
		this.moduleData = moduleData;
		setName(getLangString("WebServiceSettingsDialog.MenuEntry"));
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// Without a surface or module there is nothing to show, so the action quietly does
		// nothing.
		if (drawSurface == null || drawElement == null) return;

		I_Workflow workflow = drawSurface
			.getCurrentWorkflowTreeNode().getWorkflow();
		
		// get the properties from the twf element
		TechnicalWorkflowDrawElementValue drawElementValue =
			(TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
		// As in the edit action, a module without a value yet gets a new one, so the dialog shows
		// empty settings.
		if (drawElementValue == null)
		{
			drawElementValue = (TechnicalWorkflowDrawElementValue) drawSurface.createDrawElementValue();
			drawElement.setDrawElementValue(drawElementValue);
		}
		// The dialog receives a copy, and nothing is written back after it closes.
		MapProperty webServiceSettings = drawElementValue.getProperties().copy();
		IBISPropertyHandler moduleProperties = ModuleHelper.getModuleProperties(drawElementValue);

		// view the properties in a dialog
		AbstractDialog dialog = null;
		// Uses the same listener/caller test as the edit action, so viewing and editing open
		// matching dialog types.
		if (WebServiceConnectorUtil.isWebServiceListener(moduleData.getPluginName(), moduleProperties)) {
			// view listener properties
			dialog = new ListenerWebServiceSettingsViewDialog(drawSurface, workflow,
					webServiceSettings, moduleProperties, moduleData, drawElement);
		} else {
			// view caller properties
			dialog = new CallerWebServiceSettingsViewDialog(drawSurface, workflow,
				webServiceSettings, moduleProperties, moduleData, drawElement);
		}
		
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());
		// Nothing is read back after the dialog closes, so no undo entry, update or save happens.
		dialog.setVisible(true);
	}
}
