/*
 * Reuses the edit dialog as a read-only view: the breakpoint is loaded exactly as in the editor,
 * then all controls are disabled. Only an OK button is offered, validation always passes, and
 * nothing is written back to the breakpoint.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPoint;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import javax.swing.JComponent;

public class ValidationSettingsViewDialog extends ValidationSettingsEditDialog
{
	public ValidationSettingsViewDialog(UnitTestBreakPoint breakPoint, DrawPanelTechnicalWorkflowBase drawSurface, DrawElement drawElement, IBISPropertyHandler propertyHandler)
	{
		super(breakPoint, drawSurface, drawElement, propertyHandler);
	}

	@Override
	protected String getDialogDescription()
	{
		return null;
	}

	@Override
	protected String getDialogTitle()
	{
		return getLangString("UnitTests.TestCase.BreakPoint.Dialog.View.title");
	}

	@Override
	protected JComponent createButtonPane()
	{
		// The base button pane is built but its result is discarded, and the returned panel holds
		// only the OK button.
		super.createButtonPane();

		return new DialogButtonsPanel(this.okButton);
	}

	@Override
	protected void prepareComponents()
	{
		super.prepareComponents();
		// Disabling happens after the base loading, because loading the checkboxes fires listeners
		// that would enable panels again.
		setDialogEnabled(false);
	}
	
	@Override
	protected void saveDialog(UnitTestBreakPoint breakPoint)
	{
		//nothing happens in view dialog
	}

	@Override
	protected boolean validateDialog()
	{
		return true;
	}
}
