package com.velnonex.ibis.plugins.webservice.workflow;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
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
 * Action to edit the web service module properties based on WSDL and XSD/XPath.
 *
 */
public class WebServiceSettingsEditAction extends AbstractToolsetAction
{
	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The data to draw on.
	 */
	private DrawPanelTechnicalWorkflowBase drawSurface = null;
	/**
	 * The web service module.
	 */
	private TechnicalWorkflowModule drawElement = null;
	/**
	 * The module data.
	 */
	private ModuleData moduleData = null;
	
	/**
	 * Create a new WebServiceSettingsEditAction.
	 * @param drawSurface the data to draw on.
	 * @param drawElement the web service module.
	 * @param moduleData the module data.
	 */
	public WebServiceSettingsEditAction(DrawPanelTechnicalWorkflowBase drawSurface,
		TechnicalWorkflowModule drawElement, ModuleData moduleData)
	{
		this.drawSurface = drawSurface;
		this.drawElement = drawElement;
		this.moduleData = moduleData;
		setName(getLangString("WebServiceSettingsDialog.MenuEntry"));
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// Without a surface or module there is nothing to edit, so the action quietly does
		// nothing.
		if (drawSurface == null || drawElement == null) return;

		I_Workflow workflow = drawSurface
			.getCurrentWorkflowTreeNode().getWorkflow();
		
		// get the properties from the twf element
		TechnicalWorkflowDrawElementValue drawElementValue =
			(TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
		
		// If the web service module does not have a drawElementValue yet, 
		// create a new one.
		if (drawElementValue == null)
		{
			// A new value is attached first so the property access below always has an object to
			// work on.
			drawElementValue = (TechnicalWorkflowDrawElementValue) drawSurface.createDrawElementValue();
			drawElement.setDrawElementValue(drawElementValue);
		}
		
		// The dialog works on this copy, and the element's own properties are only replaced after
		// a confirmed close.
		MapProperty webServiceSettings = drawElementValue.getProperties().copy();
		IBISPropertyHandler moduleProperties = ModuleHelper.getModuleProperties(drawElementValue);
		
		// create an undoable edit for the execution of the service
		UndoableModuleSettingsEdit undoableEdit = new UndoableModuleSettingsEdit(drawSurface);
		// Old values are captured before the dialog opens, so undo restores the state from before
		// the edit.
		undoableEdit.keepOldDrawElementValues(new DrawElement[]{ drawElement });

		// Use a different modal dialog for the edit of a listener and a caller
		AbstractDialog dialog = null;
		// The plugin name together with the module properties decides between the listener and the
		// caller dialog.
		if (WebServiceConnectorUtil.isWebServiceListener(moduleData.getPluginName(), moduleProperties)) {
			// edit listener properties
			dialog = new ListenerWebServiceSettingsEditDialog(drawSurface, workflow,
					webServiceSettings, moduleProperties, moduleData, drawElement);
		} else {
			// edit caller properties
			dialog = new CallerWebServiceSettingsEditDialog(drawSurface, workflow,
				webServiceSettings, moduleProperties, moduleData, drawElement);
		}
		
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());
		// The isCanceled check below relies on this call returning only after the modal dialog has
		// closed.
		dialog.setVisible(true);
		
		// evaluate the return value
		if (!dialog.isCanceled())
		{
			// apply the new properties to the drawElementValue's module properties 
			drawElementValue.getProperties().clear();
			// Together with the clear above, keys removed in the dialog do not survive in the
			// element.
			drawElementValue.getProperties().setProperties(webServiceSettings);
			
			// add the undoable edit to the undo / redo manager
			undoableEdit.keepNewDrawElementValues(new DrawElement[]{ drawElement });
			// New values are captured after the settings are applied, so redo reproduces the
			// confirmed state.
			ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
			
			// update the drawElement
			drawSurface.getModel().update(drawElement);
			// The model is updated before the repaint so the drawing reflects the new settings.
			drawSurface.repaintDrawElement(drawElement);
			
			// save the diagram editor contents 
			ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
		}
	}
}
