/*
 * Shows a rethrow module's settings read-only. Protected modules are refused with an information
 * message. Otherwise a copy of the element's properties goes to the view dialog, and nothing is
 * written back, recorded for undo or saved.
 */
package com.velnonex.ibis.plugins.rethrower;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.ActionEvent;

public class IBISRethrowSettingsViewAction extends AbstractToolsetAction {

	private static final long serialVersionUID = 1L;
	
	private final DrawPanelTechnicalWorkflowBase drawSurface;
	private final ModuleData moduleData;
	private final TechnicalWorkflowModule drawElement;

	public IBISRethrowSettingsViewAction(final DrawPanelTechnicalWorkflowBase drawSurface, TechnicalWorkflowModule drawElement, ModuleData moduleData) {
		this.drawSurface = drawSurface;
		this.drawElement = drawElement;
		this.moduleData = moduleData;
		this.setName(getLangString("rethrow.settings.menuentry.view"));
	}

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		// Without a draw surface or element the action returns and shows no message.
		if (drawSurface == null || drawElement == null) return;

		// moduleData is dereferenced without a null check, so a caller must always pass it.
		if (moduleData.isProtected()) {
			IBISMessage.getInstance().showInformation(BasePanel.getLangString("RuntimeLicense.ProtectedModule.NoView"));
			return;
		}

		TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
		// As in the edit action, a missing value is created and attached to the element, even
		// though this action only views it.
		if (drawElementValue == null) {
			drawElementValue = (TechnicalWorkflowDrawElementValue) drawSurface.createDrawElementValue();
			drawElement.setDrawElementValue(drawElementValue);	
		}

		// The view dialog receives a copy, so it cannot change the element's properties.
		final MapProperty throwSettings = drawElementValue.getProperties().copy();
		
		final I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
		IBISRethrowSettingsViewDialog dialog = new IBISRethrowSettingsViewDialog(drawSurface, throwSettings, currentWorkflow);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());
		dialog.setVisible(true);
	}
}
