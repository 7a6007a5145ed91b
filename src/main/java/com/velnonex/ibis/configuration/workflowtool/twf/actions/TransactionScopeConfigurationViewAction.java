/*
 * A read-only counterpart to the edit action. It opens TransactionScopeConfigurationViewDialog on
 * the settings of the parent transaction scope of the given child, at a fixed size of 600 by 395.
 * Nothing is read back from the dialog, so the scope's properties are not changed and no undo
 * entry is recorded.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScope;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeChild;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class TransactionScopeConfigurationViewAction extends AbstractToolsetAction {

	private static IBISTracer Tracer = IBISTracer.getTracer(TransactionScopeConfigurationViewAction.class);

	private DrawPanelTechnicalWorkflowBase drawSurface;
	private TransactionScopeChild transactionScopeChild;

	public TransactionScopeConfigurationViewAction(DrawPanelTechnicalWorkflowBase drawSurface, TransactionScopeChild transactionScopeChild) {
		this.drawSurface = drawSurface;
		this.transactionScopeChild = transactionScopeChild;
		setName(getLangString("TransactionScope.Settings.menuentry.view"));
	}

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		if (drawSurface != null && transactionScopeChild != null) {
			TransactionScope transactionScope = transactionScopeChild.getParent();
			TechnicalWorkflowDrawElementValue transactionScopeValue = (TechnicalWorkflowDrawElementValue)transactionScope.getDrawElementValue();
			// As in the edit action, the dialog gets the result of copy(), so nothing it does
			// reaches the scope's live properties.
			IBISPropertyHandler transactionScopePropertyHandler = new IBISPropertyHandler(transactionScopeValue.getProperties().copy());
			TransactionScopeConfigurationViewDialog dialog = new TransactionScopeConfigurationViewDialog(drawSurface, transactionScope, transactionScopePropertyHandler);
			// A fixed size is used here instead of packing.
			dialog.setSize(600, 395);
			dialog.setLocationRelativeTo(dialog.getOwner());
			dialog.saveAndShowFrame();
		} else {
			// With a missing surface or child no dialog opens; the call is only logged.
			Tracer.info("One of the following values is null. drawSurface=" + drawSurface + ", forEachChild =" + transactionScopeChild);
		}
	}
}
