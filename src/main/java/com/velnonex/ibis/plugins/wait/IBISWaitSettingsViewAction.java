/*
 * Opens the read-only wait settings dialog for one module shape on a technical workflow draw
 * surface. The constructor keeps the surface, the shape and its module data, and sets the menu
 * label. perform first checks its preconditions and makes sure the shape has a DrawElementValue.
 * It then copies that value's properties, gathers the workflow's variable definitions and schemas,
 * and hands all of them to IBISWaitSettingsViewDialog.
 */
package com.velnonex.ibis.plugins.wait;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.event.ActionEvent;

/**
 * Action that is used to display the {@link IBISWaitSettingsViewDialog}
 */
public class IBISWaitSettingsViewAction extends AbstractToolsetAction {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Surface, shape and module data are fixed at construction, so each menu entry is bound to one
	 * shape.
	 */
	private final DrawPanelTechnicalWorkflowBase drawSurface;
	private final TechnicalWorkflowModule drawElement;
	private final ModuleData moduleData;
	
	public IBISWaitSettingsViewAction(DrawPanelTechnicalWorkflowBase drawSurface,
			TechnicalWorkflowModule drawElement, ModuleData moduleData) {
		this.drawSurface = drawSurface;
		this.drawElement = drawElement;
		this.moduleData = moduleData;
		setName(getLangString("wait.settings.menuentry.view"));
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt.event.ActionEvent)
	 */
	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// Without a surface or a shape there is nothing to display, so the action returns without
		// any message.
		if (drawSurface == null || drawElement == null) {
			return;
		}
		// A protected module is never shown; the user gets an information message in place of the
		// dialog.
		if (moduleData.isProtected()) {
			IBISMessage.getInstance().showInformation(BasePanel.getLangString("RuntimeLicense.ProtectedModule.NoView"));
			return;
		}
		DrawElementValue drawElementValue = drawElement.getDrawElementValue();
		// A shape with no value gets a fresh one from the surface and keeps it attached, so later
		// calls find the same value.
		if (drawElementValue == null) {
			drawElementValue = drawSurface.createDrawElementValue();
			drawElement.setDrawElementValue(drawElementValue);
		}
		
		// copy before we edit the values
		MapProperty waitSettings = drawElementValue.getProperties().copy();
			
		// The selected tree node's workflow is the source of the combined variable definitions and
		// the schemas below.
		I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();

		// Combines all variable definitions available in the workflow
		// and at the draw element into one.
		CombinedScopeVariableDefinitions currentVariableDefinitions = 
				new CombinedScopeVariableDefinitions(currentWorkflow, drawSurface, drawElement);
		WorkflowSchemas currentWorkflowSchemas = currentWorkflow.getSchemas();
		

		IBISWaitSettingsViewDialog dialog = new IBISWaitSettingsViewDialog(
				drawSurface,
				waitSettings, currentWorkflow,currentVariableDefinitions,
				currentWorkflowSchemas);
		dialog.pack();
		dialog.pack();
		// Centers the dialog on its owner window before it is displayed.
		dialog.setLocationRelativeTo(dialog.getOwner());
		dialog.saveAndShowFrame();
	}

}
