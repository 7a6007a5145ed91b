/*
 * Menu action that opens the reply settings editor for one workflow module and applies the result
 * with undo support. perform hands the dialog a copy of the module's properties and records the
 * old draw element values before showing it. Only when the dialog is not canceled does it replace
 * the properties, record the new values and register the undoable edit. It then refreshes and
 * repaints the element and requests a diagram save.
 */
package com.velnonex.ibis.plugins.reply;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.ActionEvent;

public class IBISReplySettingsEditAction extends AbstractToolsetAction {

	private DrawPanelTechnicalWorkflowBase drawSurface;
	private TechnicalWorkflowModule drawElement;
	
	public IBISReplySettingsEditAction(DrawPanelTechnicalWorkflowBase surface, TechnicalWorkflowModule module) {
		this.drawSurface = surface;
		this.drawElement = module;
		this.setName(getLangString("el.reply.settings.menuentry.edit"));
	}
	
	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// Without a surface or a module there is nothing to edit, so the action returns silently.
		if(drawSurface == null || drawElement == null){
			return;
		}
		
		I_Workflow wf = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
		
		TechnicalWorkflowDrawElementValue value = (TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
		if (value == null) {
			// A module without a draw element value gets a fresh one from the surface, so the
			// dialog always has a property map to work on.
			value = (TechnicalWorkflowDrawElementValue) drawSurface.createDrawElementValue();
			drawElement.setDrawElementValue(value);
		}
		
		// The dialog edits a copy, so canceling leaves the module's real properties untouched.
		MapProperty props = value.getProperties().copy();
		
		UndoableModuleSettingsEdit edit = new UndoableModuleSettingsEdit(drawSurface);
		// The old values are captured before the dialog can change anything, so undo restores the
		// state from before the edit.
		edit.keepOldDrawElementValues(new DrawElement[]{drawElement});
		IBISReplySettingsEditDialog dialog = new IBISReplySettingsEditDialog(drawSurface, wf, props, drawElement);
		dialog.pack();
		dialog.pack();
	
		dialog.setLocationRelativeTo(dialog.getOwner());   
		dialog.setVisible(true);
	
		if (!dialog.isCanceled()) {
			//Clear existing properties and apply new MapProperty
			value.getProperties().clear();
			value.getProperties().setProperties(props);
			edit.keepNewDrawElementValues(new DrawElement[]{drawElement});
			
			//Insert into UndoableEditSupport to enable un/redo
			ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", edit);
			
			// update element
			drawSurface.getModel().update(drawElement);
			drawSurface.repaintDrawElement(drawElement);
			
			// save appdata
			ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
		}
	}
}
