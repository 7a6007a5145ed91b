/*
 * Menu action that shows the reply module's settings in a read-only dialog. perform returns
 * without a dialog when the surface or module is missing or the module has no draw element value.
 * For protected module data it shows an information message instead. The dialog gets a copy of the
 * properties and nothing is written back afterwards.
 */
package com.velnonex.ibis.plugins.reply;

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

/**
 * Action to view the settings of the Reply module.
 */
public class IBISReplySettingsViewAction extends AbstractToolsetAction {

	private static final long serialVersionUID = 1L;
	private final DrawPanelTechnicalWorkflowBase drawSurface;
	private final TechnicalWorkflowModule drawElement;
	private final ModuleData moduleData;
	
	public IBISReplySettingsViewAction(DrawPanelTechnicalWorkflowBase surface, TechnicalWorkflowModule module, ModuleData moduleData) {
		this.drawSurface = surface;
		this.drawElement = module;
		this.moduleData = moduleData;
		this.setName(getLangString("el.reply.settings.menuentry.view"));
	}
	
	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		if(drawSurface == null || drawElement == null){
			return;
		}
		
		// info box if module is protected
        if (moduleData.isProtected()) {
            IBISMessage.getInstance().showInformation(
                           BasePanel.getLangString("RuntimeLicense.ProtectedModule.NoView"));
            return;
        }

		I_Workflow wf = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
		
		TechnicalWorkflowDrawElementValue value = (TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
		// Unlike the edit action, no value is created here; a module that has never been
		// configured shows nothing.
		if (value == null) {
			return;
		}
		
		MapProperty props = value.getProperties().copy();
		
	
		IBISReplySettingsViewDialog dialog = new IBISReplySettingsViewDialog(drawSurface, wf, props, drawElement);
		dialog.pack();
		dialog.pack();
	
		dialog.setLocationRelativeTo(dialog.getOwner());   
		dialog.setVisible(true);
	}
}
