/*
 * Dialog that edits the name and description of one UnitTestTestCase. The constructor stores the
 * test case before building the dialog, because createInputPane prefills both fields from it. On
 * confirmation, validateDialog requires a non-blank name and then writes the trimmed inputs back
 * into the same object. setEnabled can make the dialog read-only, and in that case validation
 * passes without saving anything.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;

import javax.swing.JComponent;

public class EditTestCaseDialog extends AbstractDialog {
	

	private IBISJTextField testCaseNameField;
	private IBISJTextArea testCaseDescriptionField;
	private UnitTestTestCase testCase;
	
	/**
	 * Starts true; when false, validateDialog accepts the dialog without checking or saving.
	 */
	private boolean fIsEnabled = true;



	/**
	 * @param parent
	 */
	public EditTestCaseDialog(Component parent, UnitTestTestCase testCase) {
		super(parent);
		this.testCase = testCase;
		this.buildDialog();
	}


	public String getTestCaseName(){
		// Both getters trim, so a name typed with surrounding spaces is stored without them, and a
		// name made only of spaces becomes empty and fails validation.
		return this.testCaseNameField.getText().trim();
	}

	public String getTestCaseDescription(){
		return this.testCaseDescriptionField.getText().trim();
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
	 */
	@Override
	protected String getDialogTitle() {
		return getLangString("UnitTests.TestCase.Edit.dialog.title");
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
	 */
	@Override
	protected String getDialogDescription() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent()
	 */
	@Override
	protected JComponent getFirstFocusComponent() {
		return this.testCaseNameField;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
	 */
	@Override
	protected boolean validateDialog() {
		if(this.isEnabled()){
			// A blank name shows an error and passes on its false result. Saving happens only
			// after the name check passes, so a rejected input never changes the test case.
			if (StringUtil.isNotSet(getTestCaseName())) {
	            return showValidationErrorMessage(getLangString("UnitTests.TestCase.Edit.dialog.missingName"));
			}
			saveDialog();
		}
		return true;
	}


	/**
	 * stores user input into the testCase object
	 */
	protected void saveDialog() {
		testCase.setName(getTestCaseName());
		testCase.setDescription(getTestCaseDescription());
	}


	/**
     * Overwrite this method, to add i18n information to the validation error message here and to show it
     * to the user
     * 
     * @param message
     *            an error message for the user
     *            
     * @return it is expected here that true is returned if the validation succeeds, 
     * 	else false is returned       
     */
	protected boolean showValidationErrorMessage(String message) {
        // Always returns false, so callers can return its result directly as a failed validation.
        IBISMessage.getInstance().showError(this, message);
		return false;
	}


	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
	 */
	@Override
	protected JComponent createInputPane() {
		// The description area is wrapped in a scroll pane below the name field, and the names
		// given here label the two inputs as TestCaseName and Description.
		testCaseNameField = IBISComponentFactory.createTextField(this.testCase.getName(), 30).withName("TestCaseName");
		testCaseDescriptionField = IBISComponentFactory
				.createTabTextArea(this.testCase.getDescription(), 5, 0).withName("Description");

		final DialogPanel panel = new DialogPanel(new PropertyLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		panel.addAsRow("UnitTests.TestCase.Edit.dialog.nameLabel", testCaseNameField);
		panel.addAsRow("UnitTests.TestCase.Edit.dialog.descriptionLabel", ScrollPaneFactory.createScrollPane(testCaseDescriptionField));
		return panel;
	}


	public boolean isEnabled() {
		return fIsEnabled;
	}


	public void setEnabled(boolean enable) {
		// The text fields must already exist, so this works only after the constructor has built
		// the dialog; disabling also makes validateDialog skip saving.
		this.fIsEnabled = enable;
		this.testCaseDescriptionField.setEnabled(enable);
		this.testCaseNameField.setEnabled(enable);
	}
	

    public String getComponentName() {
        return "EditTestCase";
    }

}
