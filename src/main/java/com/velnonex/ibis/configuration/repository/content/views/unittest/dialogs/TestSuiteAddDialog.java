/*
 * Opens the test suite editing dialog for adding an entry. All form and suite handling is
 * inherited from TestsuiteEditDialog; only the description text, the title text and the component
 * name differ.
 */
package com.velnonex.ibis.configuration.repository.content.views.unittest.dialogs;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.unittest.model.UnitTestTestSuite;

import java.awt.Component;

/**
 * 
 * A dialog for adding a new test suite entry
 *
 */
public class TestSuiteAddDialog extends TestsuiteEditDialog {

	public TestSuiteAddDialog(Component owner, UnitTestTestSuite suite) {
		super(owner, suite);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getDialogDescription() {
		// The description key is looked up through the inherited getLangString, while the title
		// below goes through BasePanel.getLangString.
		return getLangString("TestsuiteAddDialogDescription");
	}

	@Override
	protected String getDialogTitle() {
		return BasePanel.getLangString("TestsuiteAddDialogTitle");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getComponentName() {
		return "TestsuiteAdd";
	}
}
