/*
 * Opens the edit dialog for a Throw module on the workflow designer and, unless the dialog is
 * canceled, writes the new settings back as one undoable edit. The dialog works on a copy of the
 * module's properties, so canceling leaves the module untouched. On confirm, the properties are
 * replaced, the global-variable usage cache is refreshed, the undo step is registered, the element
 * is redrawn and the diagram is saved.
 */
package com.velnonex.ibis.plugins.thrower;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.event.ActionEvent;

public class IBISThrowSettingsEditAction extends AbstractToolsetAction {

	private final DrawPanelTechnicalWorkflowBase drawSurface;
	private final TechnicalWorkflowModule drawElement;

	public IBISThrowSettingsEditAction(DrawPanelTechnicalWorkflowBase drawSurface,
			TechnicalWorkflowModule drawElement) {
		this.drawSurface = drawSurface;
		this.drawElement = drawElement;
		setName(getLangString("throw.settings.menuentry.edit"));
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		if (drawSurface != null && drawElement != null) {

			TechnicalWorkflowDrawElementValue drawElementValue = 
					(TechnicalWorkflowDrawElementValue)drawElement.getDrawElementValue();
			// A module that has never been configured gets a fresh value object first, so its
			// properties can be read and written below.
			if (drawElementValue == null) {
				drawElementValue =
					(TechnicalWorkflowDrawElementValue) drawSurface.createDrawElementValue();
				drawElement.setDrawElementValue(drawElementValue);
			}
			
			MapProperty throwSettings = drawElementValue.getProperties().copy();
			
			UndoableModuleSettingsEdit undoableEdit = new UndoableModuleSettingsEdit(drawSurface);
			// The old values are captured before any property changes; taking them later would
			// make undo restore the edited state.
			undoableEdit.keepOldDrawElementValues(new DrawElement[] {drawElement});

			I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
			
			CombinedScopeVariableDefinitions currentVariableDefinitions = new CombinedScopeVariableDefinitions(currentWorkflow,
					drawSurface, drawElement);
			
			IBISThrowSettingsEditDialog dialog = new IBISThrowSettingsEditDialog(drawSurface, 
					throwSettings, currentWorkflow, currentVariableDefinitions);
			
			dialog.pack();
			dialog.pack();
			dialog.setLocationRelativeTo(dialog.getOwner());
			dialog.setVisible(true);
			
			if (!dialog.isCanceled()) {
				// Clearing first drops keys the dialog no longer writes, for example FaultText
				// after switching to variable mode.
				drawElementValue.getProperties().clear();
				drawElementValue.getProperties().setProperties(dialog.getThrowSettings());
				
				// The cache is keyed by workflow name, element id and module identifier, so a
				// variable chosen or dropped here is reflected in the global-variable usage.
				GlobalVariableUtil.updateGlobalVariableUsageCacheForTools(new IBISPropertyHandler(
					drawElementValue.getProperties()), 
					drawSurface.getCurrentWorkflowTreeNode().getWorkflow().getName(), 
					drawElementValue.getId(), 
					drawElement.getWorkflowModuleIdentifier());

				// The new values are captured only after the properties are replaced, pairing with
				// the old snapshot taken before the dialog opened.
				undoableEdit.keepNewDrawElementValues(new DrawElement[] {drawElement});

				ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
				
				drawSurface.getModel().update(drawElement);
				drawSurface.repaintDrawElement(drawElement);
				
				// save diagram
				ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
			}
		}
	}

}
