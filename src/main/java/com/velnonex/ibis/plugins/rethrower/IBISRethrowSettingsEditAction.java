/*
 * Edits a rethrow module's settings on a technical workflow diagram. It passes a copy of the
 * element's properties to the edit dialog. On OK it replaces those properties, records an undoable
 * edit, updates and repaints the element, and requests a diagram save.
 */
package com.velnonex.ibis.plugins.rethrower;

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

public class IBISRethrowSettingsEditAction extends AbstractToolsetAction {

	private final DrawPanelTechnicalWorkflowBase drawSurface;
	private final TechnicalWorkflowModule drawElement;

	public IBISRethrowSettingsEditAction(final DrawPanelTechnicalWorkflowBase drawSurface, TechnicalWorkflowModule drawElement) {
		this.drawSurface = drawSurface;
		this.drawElement = drawElement;
		this.setName(getLangString("rethrow.settings.menuentry.edit"));
	}

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		// Without a draw surface or element the action does nothing and shows no message.
		if (drawSurface == null || drawElement == null) return;

		TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
		// The element gets a value lazily here, so it keeps one afterwards even when the dialog is
		// canceled.
		if (drawElementValue == null) {
			drawElementValue = (TechnicalWorkflowDrawElementValue) drawSurface.createDrawElementValue();
			drawElement.setDrawElementValue(drawElementValue);	
		}

		// The dialog works on a copy, so Cancel leaves the element's properties untouched.
		final MapProperty throwSettings = drawElementValue.getProperties().copy();

		final UndoableModuleSettingsEdit undoableEdit = new UndoableModuleSettingsEdit(drawSurface);
		// The old values must be captured before the properties are cleared below, otherwise undo
		// would restore the edited state.
		undoableEdit.keepOldDrawElementValues(new DrawElement[] {this.drawElement});

		final I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
		IBISRethrowSettingsEditDialog dialog = new IBISRethrowSettingsEditDialog(drawSurface, throwSettings, currentWorkflow);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());
		dialog.setVisible(true);
		if (!dialog.isCanceled()) {
			// user clicked OK --> update draw element value
			drawElementValue.getProperties().clear();
			drawElementValue.getProperties().setProperties(dialog.getThrowSettings());
			
			// The new values are captured after the update, so the undo step holds both states
			// before it is published.
			undoableEdit.keepNewDrawElementValues(new DrawElement[] {this.drawElement});
			ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);

			drawSurface.getModel().update(this.drawElement);
			drawSurface.repaintDrawElement(this.drawElement);
			ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
		}
	}
}
