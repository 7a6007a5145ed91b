/*
 * Shows a Throw module's settings read-only. For a protected module, it only shows an information
 * message. Otherwise, it passes a copy of the module's properties and the variables in scope to
 * the view dialog. Unlike the edit action, nothing is written back, no undo step is recorded and
 * the diagram is not saved.
 */
package com.velnonex.ibis.plugins.thrower;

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
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.event.ActionEvent;

public class IBISThrowSettingsViewAction extends AbstractToolsetAction {

	private static final long serialVersionUID = 1L;

	private final DrawPanelTechnicalWorkflowBase drawSurface;
	
	private final TechnicalWorkflowModule drawElement;
	
	private final ModuleData moduleData;

	public IBISThrowSettingsViewAction (DrawPanelTechnicalWorkflowBase drawSurface,
			TechnicalWorkflowModule drawElement,
			ModuleData moduleData) {
		this.drawSurface = drawSurface;
		this.drawElement = drawElement;
		this.moduleData = moduleData;
		setName(getLangString("throw.settings.menuentry.view"));
	}

        /**
         * The properties of a protected module cannot be viewed.
         */
        @Override
        public void perform(ActionEvent e) throws VelnonexException {
            if (drawSurface != null && drawElement != null) {
                // The protection check runs before any value object is created, so a protected
                // module's element is left exactly as it was.
                if(moduleData.isProtected()) {
                    IBISMessage.getInstance().showInformation(BasePanel.getLangString("RuntimeLicense.ProtectedModule.NoView"));
                    return;
                }

			TechnicalWorkflowDrawElementValue drawElementValue = 
					(TechnicalWorkflowDrawElementValue)drawElement.getDrawElementValue();
			// A module without a value object still gets one attached here, so viewing an
			// unconfigured module does change its element.
			if (drawElementValue == null) {
				drawElementValue =
					(TechnicalWorkflowDrawElementValue) drawSurface.createDrawElementValue();
				drawElement.setDrawElementValue(drawElementValue);
			}
			
			// The dialog gets a copy, so nothing done in it can reach the module's own properties.
			MapProperty scriptToolSettings = drawElementValue.getProperties().copy();

			I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
			
			CombinedScopeVariableDefinitions currentVariableDefinitions = new CombinedScopeVariableDefinitions(currentWorkflow,
					drawSurface, drawElement);
			
			IBISThrowSettingsViewDialog dialog = new IBISThrowSettingsViewDialog(drawSurface, 
					scriptToolSettings, currentWorkflow, currentVariableDefinitions);
			
			dialog.pack();
			dialog.pack();
			dialog.setLocationRelativeTo(dialog.getOwner());
			dialog.setVisible(true);
		}
	}
}
