/*
 * Builds the form for one test suite: name, responsibles, description and a table of the test
 * cases the suite references. prepareComponent clears the form and fills it from a suite, loading
 * each referenced test case from the repository by UUID; saveSettings copies the edited fields and
 * the table rows back into a suite. validateDialog and validateDuplicateNames are separate checks
 * that a caller runs before saving. The read-only flag is applied once, when the components are
 * built.
 */
package com.velnonex.ibis.configuration.repository.content.views.unittest.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryFilter;
import com.velnonex.ibis.configuration.repository.content.views.unittest.UnitTestRepositoryTestCase;
import com.velnonex.ibis.configuration.repository.content.views.unittest.UnknownRepositoryTestCase;
import com.velnonex.ibis.configuration.ui.GridBagConstraintsFactory;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.unittest.model.AbstractUnitTest;
import com.velnonex.ibis.server.unittest.model.UnitTestTestSuite;
import com.velnonex.ibis.server.unittest.model.UnittestTestCaseFactory;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.dom4j.Document;

public class TestsuiteDetailsPanel extends JPanel {

	private static final IBISTracer Tracer = IBISTracer.getTracer(TestsuiteDetailsPanel.class);

	private IBISJTextField fTxtName;
	private IBISJTextField fTxtResponsibles;
	private IBISJTextArea fTxtDescription;
	/**
	 * Read only in createInputPane, so changing it after construction enables or disables nothing.
	 */
	private boolean fReadOnly = false;
	private UnitTestSuiteTable fUnitTestSuiteTable;


    public TestsuiteDetailsPanel() {
        createInputPane();
    }

    public TestsuiteDetailsPanel(boolean readOnly) {
        // Assigned before createInputPane because that method reads the flag when it enables or
        // disables the fields, the table and the decorator.
        fReadOnly = readOnly;
        createInputPane();
    }

	/**
	 * Returns the name field, which is also the field validateDialog focuses when the name is
	 * missing.
	 */
	public JComponent getFirstFocusComponent() {
		return fTxtName;
	}

	/**
	 * Lays out label/field pairs on grid rows 0, 1, 4 and 5. Each field starts in the column after
	 * its label and spans the rest of the row with horizontal weight 1.0. Only the description and
	 * table rows get vertical weight, so they take any extra height.
	 */
	private void createInputPane() {
		setLayout(new BorderLayout(5, 5));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JPanel panel = new JPanel(new GridBagLayout());

		//Prepare all used GUI components
		fTxtName = IBISComponentFactory.createTextField("").withName("Name");
		fTxtResponsibles =  IBISComponentFactory.createTextField("").withName("Responsibles");
		fTxtDescription = IBISComponentFactory.createTabTextArea(4, 40).withName("Description");
		fUnitTestSuiteTable = new UnitTestSuiteTable();
		TableDecorator decorator = new TableDecorator(fUnitTestSuiteTable, 5);

		//add everything to the panel
		panel.add(new JLabel(BasePanel.getLangString("TestsuiteEditDialogTestName")),
				GridBagConstraintsFactory.create(0, 0, 0, 0, GridBagConstraints.NONE, GridBagConstraints.EAST, 0, 15));
		panel.add(fTxtName, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, GridBagConstraints.REMAINDER, 1, 1.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 15, 5), 0, 0));

		panel.add(new JLabel(BasePanel.getLangString("TestsuiteEditDialogTestResponsibles")),
				GridBagConstraintsFactory.create(1, 0, 0, 0, GridBagConstraints.NONE, GridBagConstraints.EAST, 0, 5));
		panel.add(fTxtResponsibles, new GridBagConstraints(GridBagConstraints.RELATIVE, 1, GridBagConstraints.REMAINDER, 1, 1.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		panel.add(new JLabel(BasePanel.getLangString("TestsuiteEditDialogTestDescription")),
				GridBagConstraintsFactory.create(4, 0, 0, 0, GridBagConstraints.NONE, GridBagConstraints.NORTHEAST, 0, 15));
		panel.add(ScrollPaneFactory.createScrollPane(fTxtDescription, 4), new GridBagConstraints(GridBagConstraints.RELATIVE, 4, GridBagConstraints.REMAINDER,
				1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 15, 5), 0, 0));
		// A gridheight of 0 equals GridBagConstraints.REMAINDER, which makes the table decorator
		// the last row of the grid.
		panel.add(decorator, new GridBagConstraints(GridBagConstraints.RELATIVE, 5, GridBagConstraints.REMAINDER, 0, 1.0, 1.0,
				GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 15, 5), 0, 0));

		// All inputs share one enabled state taken from fReadOnly, so a read-only panel shows the
		// suite but accepts no edits.
		fTxtDescription.setEnabled(!fReadOnly);
		fTxtName.setEnabled(!fReadOnly);
		fTxtResponsibles.setEnabled(!fReadOnly);
		fUnitTestSuiteTable.setEnabled(!fReadOnly);
		decorator.setEnabled(!fReadOnly);

		add(panel, BorderLayout.CENTER);
	}

	public void prepareComponent(UnitTestTestSuite suite) {
		// Clearing first means a null suite leaves an empty form, and a reused panel never keeps
		// rows from the previous suite.
		fTxtName.setText("");
		fTxtDescription.setText("");
		fTxtResponsibles.setText("");
		fUnitTestSuiteTable.getBaseTableModel().deleteAllRows();

		if (suite == null) {
			return;
		}

		fTxtName.setText(suite.getName());
		fTxtDescription.setText(suite.getDescription());
		fTxtResponsibles.setText(suite.getResponsibles());
		
		List<String> testCaseRefList = suite.getTestcaseList();
		// Each UUID adds exactly one row, in list order, so table positions match the suite's
		// reference list even when a lookup fails.
		for (String uuid : testCaseRefList) {
			try {
				RepositoryObject repObject = GenericRepositoryAccess.getInstance(CurrentUser.getName())
					.getRepositoryObject(uuid, null, true);
				InputStream data = GenericRepositoryAccess.getInstance(CurrentUser.getName())
					.getInputStream(repObject.getPath(), null);
				Document doc = XmlUtil.getDocument(data);
				UnitTestRepositoryTestCase repTestCase = new UnitTestRepositoryTestCase(repObject, doc);
				((UnitTestSuiteTableModel) fUnitTestSuiteTable.getBaseTableModel()).appendRow(repTestCase);
			} catch (VelnonexException e) {
				// A failed lookup or read is logged, and the entry gets an
				// UnknownRepositoryTestCase row showing "NOT FOUND" instead of being skipped.
				Tracer.error("openAddTestcaseFromRepositoryDialog()", e);
				((UnitTestSuiteTableModel) fUnitTestSuiteTable.getBaseTableModel()).appendRow(new UnknownRepositoryTestCase());
			} catch (IOException e) {
				Tracer.error("openAddTestcaseFromRepositoryDialog()", e);
				((UnitTestSuiteTableModel) fUnitTestSuiteTable.getBaseTableModel()).appendRow(new UnknownRepositoryTestCase());
			}
		}

		// Marks the layout as stale and schedules a repaint, so the refilled fields and table are
		// shown.
		invalidate();
		repaint();
	}

	/**
	 * A null suite is ignored. Otherwise the table rows, in their current order and including any
	 * "NOT FOUND" placeholders, are handed to the suite as its test case list.
	 */
	public void saveSettings(UnitTestTestSuite suite) {
		if (suite == null) {
			return;
		}

		suite.setName(fTxtName.getText());
		suite.setDescription(fTxtDescription.getText());
		suite.setResponsibles(fTxtResponsibles.getText());

		List<UnitTestRepositoryTestCase> testCaseList = ((UnitTestSuiteTableModel) fUnitTestSuiteTable.getBaseTableModel()).getRows();
		suite.setTestCasesFromTestCaseObjectsList(testCaseList);
	}

	public boolean validateDialog() {

		// Only the name is required. When it is missing, the error is shown and focus moves to the
		// name field.
		if (StringUtil.isNotSet(fTxtName.getText())) {
			IBISMessage.getInstance().showError(this, BasePanel.getLangString("TestsuiteDetailsPanel.Error.NameNotSet"));
			fTxtName.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * Returns false only when a file directly in path holds a unit test with the entered name. The
	 * names are compared trimmed and ignoring case. An IOException or VelnonexException yields true.
	 */
	public boolean validateDuplicateNames(String path) {
		try {
			RepositoryClient client = new RepositoryClient(
												IBISClient.getNonBlockingInstance(),
												CurrentUser.getName(),
												CurrentUser.getClientUID(),
												CurrentUser.getUsedAdditionalUserGroup());

			// The type filter limits the listing to repository files before any name is checked.
			List<RepositoryObject> repositoryObjects = client.getObjects(path,
															RepositoryFilter
																		.createTypeFilter("RepositoryFile")
																		.asListProperty());
			if (!repositoryObjects.isEmpty()) {
				for (RepositoryObject repositoryObject : repositoryObjects) {
					// Unlike UnitTestRepositoryObjectsPanel.isTestCase, this suffix test is
					// case-sensitive and has no leading dot, so "Suite.UNITTEST" is skipped while
					// "myunittest" is parsed.
					if (repositoryObject.getName().endsWith("unittest")) {
						InputStream is = GenericRepositoryAccess.getInstance(CurrentUser.getName())
															.getInputStream(repositoryObject.getPath(), null);
						AbstractUnitTest unitTest = UnittestTestCaseFactory.getInstance(XmlUtil.getDocument(is));
						// Only the entered text is trimmed: " Login " matches a stored "login".
						// The first match ends the scan with an error message.
						if (fTxtName.getText().trim().equalsIgnoreCase(unitTest.getName())) {
							IBISMessage.getInstance().showError(this, BasePanel.getLangString("Repository.AddFileEntry.dialog.validation.fileNameExistsAlready"));
							return false;
						}
					}
				}
				return true;
			}
			return true;
		} catch (IOException ex) {
			Tracer.debug("IO exception", ex);
			return true;
		} catch (VelnonexException e) {
			Tracer.debug("Velnonex exception", e);
			return true;
		}
	}

	/**
	 * Passes the path straight to the suite table; this panel keeps no copy of it.
	 */
	public void setParentSuitePath(String parentSuitePath) {
		fUnitTestSuiteTable.setParentSuitePath(parentSuitePath);
	}
}
