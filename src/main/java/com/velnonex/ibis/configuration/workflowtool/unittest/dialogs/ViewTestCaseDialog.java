/*
 * Shows a test case read-only by reusing the edit test case dialog. Its input pane is disabled
 * recursively, only an OK button is offered, and nothing is saved. Validation messages appear as
 * warnings rather than errors.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;

import java.awt.Component;

import javax.swing.JComponent;

public class ViewTestCaseDialog extends EditTestCaseDialog
{

	public ViewTestCaseDialog(Component parent, UnitTestTestCase testCase)
	{
		super(parent, testCase);
	}

	@Override
	protected JComponent createButtonPane()
	{
		super.createButtonPane();

		return new DialogButtonsPanel(this.okButton);
	}

	@Override
	protected JComponent createInputPane()
	{
		JComponent comp = super.createInputPane();
		// The whole input pane built by the edit dialog is disabled recursively, so none of its
		// controls can change the test case.
		ComponentUtils.setEnableComponents(comp, false);
		return comp;
	}

	@Override
	protected String getDialogDescription()
	{
		return null;
	}

	@Override
	protected String getDialogTitle()
	{
		return getLangString("UnitTests.TestCase.View.dialog.title");
	}

	@Override
	protected void saveDialog()
	{
		//In view dialog nothing is possible so no need to save anything
	}
	
	@Override
	protected boolean showValidationErrorMessage(String message)
	{
		// A warning is shown instead of an error, and true is returned after it.
		IBISMessage.getInstance().showWarning(this, message);
		
		return true;
	}
}
