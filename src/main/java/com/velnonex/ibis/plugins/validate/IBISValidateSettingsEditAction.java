/*
 * Designer action that opens the Validate settings dialog for one module on the drawing surface
 * and applies the result. The dialog edits a copy of the module's properties, so cancelling
 * changes nothing. On confirm, the copy replaces the properties and the global variable usage
 * cache is updated. An undo step holding before and after snapshots is then posted, and the
 * element is updated, repainted and the diagram saved.
 */
package com.velnonex.ibis.plugins.validate;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableHelper;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Action for editing the settings of the Validate module
 *
 */
public class IBISValidateSettingsEditAction extends AbstractToolsetAction  {

	private static final long serialVersionUID = 1L;
	
	private DrawPanelTechnicalWorkflowBase drawSurface;
	private TechnicalWorkflowModule drawElement;

	public IBISValidateSettingsEditAction(DrawPanelTechnicalWorkflowBase aDrawSurface, TechnicalWorkflowModule aDrawElement) {
		drawSurface = aDrawSurface;
		drawElement = aDrawElement;
		setName(getLangString("el.validate.settings.menuentry.edit"));
	}
	
	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		// Without a surface or element there is nothing to edit, so the action does nothing.
		if (drawSurface == null || drawElement == null)
			return; // safety precaution
		
		// The variables offered by the dialog are those that VariableHelper resolves for this
		// module in the current workflow.
		List<VariableDefinition> variableDefinitions = VariableHelper.getVariableDefinitions(drawSurface.getCurrentWorkflowTreeNode().getWorkflow(), drawSurface, drawElement);
		DrawElementValue drawElementValue = drawElement.getDrawElementValue();
		if (drawElementValue == null) {
			// A module without settings gets a fresh value attached first, so the code below can
			// always read its properties.
			drawElementValue = drawSurface.createDrawElementValue();
			drawElement.setDrawElementValue(drawElementValue);
		}
		// The dialog writes into this copy only; the element's own properties stay unchanged until
		// the user confirms.
		MapProperty validateSettings = drawElementValue.getProperties().copy();
		UndoableModuleSettingsEdit undoableEdit = new UndoableModuleSettingsEdit(drawSurface);
		// The old snapshot is taken before the dialog opens, so it holds the settings as they were
		// before editing.
		undoableEdit.keepOldDrawElementValues(new DrawElement[] { drawElement });  
		IBISValidateSettingsEditDialog dialog = new IBISValidateSettingsEditDialog(drawSurface, new ArrayList<>(variableDefinitions), validateSettings);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());
		dialog.setVisible(true);
		// The dialog's result is read as soon as setVisible returns.
		if(!dialog.isCanceled()) {
			// Clearing first makes the copy replace the old settings entirely, so keys dropped in
			// the dialog do not survive.
			drawElementValue.getProperties().clear();
			drawElementValue.getProperties().setProperties(validateSettings);
			// updates global variable usage cache
			GlobalVariableUtil.updateGlobalVariableUsageCacheForTools(new IBISPropertyHandler(drawElementValue.getProperties()), drawSurface.getCurrentWorkflowTreeNode().getWorkflow().getName(), drawElementValue.getId(), drawElement.getWorkflowModuleIdentifier());
			// The new snapshot is taken only after the properties are replaced, so the undo step
			// holds both states.
			undoableEdit.keepNewDrawElementValues(new DrawElement[] { drawElement });
			ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
			// The model is updated before the repaint and the save request, so both see the new
			// settings.
			drawSurface.getModel().update(drawElement);
			drawSurface.repaintDrawElement(drawElement);
			ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
		}
	}

}
