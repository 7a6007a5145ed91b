/*
 * A menu action that edits the settings of the transaction scope that owns the given scope child.
 * It hands the scope's properties, taken through copy(), to
 * TransactionScopeConfigurationEditDialog and, only if the dialog was not canceled, replaces the
 * scope's properties with the dialog's result. The replacement is wrapped in before and after
 * snapshots of an UndoableModulePropertiesEdit, which is then published as "WORKFLOW_UNDOREDO_ADD"
 * so it can be undone, and the surface is repainted.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModulePropertiesEdit;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScope;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeChild;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class TransactionScopeConfigurationEditAction extends AbstractToolsetAction {

	private static IBISTracer Tracer = IBISTracer.getTracer(TransactionScopeConfigurationEditAction.class);

	private DrawPanelTechnicalWorkflowBase drawSurface;
	private TransactionScopeChild transactionScopeChild;

	public TransactionScopeConfigurationEditAction(DrawPanelTechnicalWorkflowBase drawSurface, TransactionScopeChild transactionScopeChild) {
		this.drawSurface = drawSurface;
		this.transactionScopeChild = transactionScopeChild;
		setName(getLangString("TransactionScope.Settings.menuentry.edit"));
	}

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		if (drawSurface != null && transactionScopeChild != null) {
			TransactionScope transactionScope = transactionScopeChild.getParent();
			TechnicalWorkflowDrawElementValue transactionScopeValue = (TechnicalWorkflowDrawElementValue)transactionScope.getDrawElementValue();
			// The dialog gets properties from copy(), not the live set, so the scope's own
			// properties are written only below, after the dialog was confirmed.
			IBISPropertyHandler transactionScopePropertyHandler = new IBISPropertyHandler(transactionScopeValue.getProperties().copy());
			TransactionScopeConfigurationEditDialog dialog = new TransactionScopeConfigurationEditDialog(drawSurface, transactionScope, transactionScopePropertyHandler);
			dialog.pack();
			// Pack first so the height fits the content, then fix the width at 400 while keeping
			// that packed height.
			dialog.setSize(400, dialog.getHeight());
			dialog.setLocationRelativeTo(dialog.getOwner());
			dialog.saveAndShowFrame();
			if (!dialog.isCanceled()) {
				UndoableModulePropertiesEdit undoableEdit = new UndoableModulePropertiesEdit(drawSurface);
				// The old values must be captured before the properties are cleared and replaced,
				// otherwise the undo step would restore the new values.
				undoableEdit.keepOldDrawElementValues(new DrawElement[] {
					transactionScope
				});
				// Clearing first makes the scope hold exactly the dialog's map, so no key stays
				// behind from before the edit.
				transactionScopeValue.getProperties().clear();
				transactionScopeValue.getProperties().setProperties(dialog.getPropertyHandler().toMapProperty());
				drawSurface.getModel().update(transactionScope);
				// The new snapshot is taken after the model update so redo reapplies the stored
				// state.
				undoableEdit.keepNewDrawElementValues(new DrawElement[] {
					transactionScope
				});
				ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
				drawSurface.repaintDrawSurface();
			}
		} else {
			// With a missing surface or child nothing is shown; the call is only logged.
			Tracer.info("One of the following values is null. drawSurface=" + drawSurface + ", transactionScopeChild =" + transactionScopeChild);
		}
	}
}
