/*
 * Wraps one repository object as a table row that holds either a parsed unit test (a test case or
 * a suite) or a validation report; the constructor used decides which one is set, and the other
 * stays null. getIcon, getName and the is-methods all derive their answer from which of the two
 * fields is non-null, so a row with neither gives an empty icon path and an empty name. Rows are
 * built by UnitTestRepositoryObjectsPanel.insertRepositoryObject and by
 * TestsuiteDetailsPanel.prepareComponent.
 */
package com.velnonex.ibis.configuration.repository.content.views.unittest;

import com.velnonex.ibis.configuration.repository.content.views.I_RepositoryFilterTableRow;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.unittest.model.AbstractUnitTest;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;
import com.velnonex.ibis.server.unittest.model.UnitTestTestSuite;
import com.velnonex.ibis.server.unittest.model.UnittestTestCaseFactory;
import com.velnonex.ibis.server.unittest.validation.report.ValidationReport;

import org.dom4j.Document;

/**
 * A wrapper for test cases, test suites and test reports when displaying them in the repository. 
 *
 */
public class UnitTestRepositoryTestCase implements I_RepositoryFilterTableRow {
	
	private static final String ICON_TESTCASE = "16x16/colored/icon_unittest_case_16.png";
	private static final String ICON_TESTSUITE = "16x16/colored/icon_unittest_suite_16.png";
	private static final String ICON_TESTREPORT = "16x16/colored/leaf_piechart_16.png";

	private RepositoryObject fRepositoryObject = null;
	private AbstractUnitTest fUnittest = null;
	private ValidationReport fReport = null;
	
	public UnitTestRepositoryTestCase(RepositoryObject repositoryObject, AbstractUnitTest unittest) {
		super();
		setRepositoryObject(repositoryObject);
		setUnittest(unittest);
	}
	
	/**
	 * Parses the given XML document with UnittestTestCaseFactory. TestsuiteDetailsPanel uses this
	 * form after it reads a referenced file by UUID.
	 */
	public UnitTestRepositoryTestCase(RepositoryObject repositoryObject, Document testCaseDocument) {
		super();
		setRepositoryObject(repositoryObject);
		setUnittest(UnittestTestCaseFactory.getInstance(testCaseDocument));
	}
	
	public UnitTestRepositoryTestCase(RepositoryObject repositoryObject, ValidationReport report) {
		setRepositoryObject(repositoryObject);
		setReport(report);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getIcon() {
		// The checks run in a fixed order. A row with a report and no unit test falls through to
		// the report icon, and a row with neither returns an empty path.
		if (isTestCase()) {
			return ICON_TESTCASE;
		} else if (isTestSuite()) {
			return ICON_TESTSUITE;
		} else if (isReport()) {
			return ICON_TESTREPORT;
		} 
		
		return "";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		// Reports are checked first, so a report row takes its name from the report and never from
		// the unit test field.
		if (isReport()) {
			return getReport().getName();
		} 
		AbstractUnitTest unitTest = getUnittest();
		if (unitTest == null) {
			return "";
		}
		return unitTest.getName();
	}
	
	public ValidationReport getReport() {
		return fReport;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RepositoryObject getRepositoryObject() {
		return fRepositoryObject;
	}

	public AbstractUnitTest getUnittest() {
		return fUnittest;
	}
	
	public boolean isReport() {
		return getReport() != null;
	}
	
	/**
	 * A unit test that is neither a UnitTestTestCase nor a UnitTestTestSuite makes both this
	 * method and isTestSuite return false.
	 */
	public boolean isTestCase() {
		return getUnittest() != null && getUnittest() instanceof UnitTestTestCase;
	}
	
	public boolean isTestSuite() {
		return getUnittest() != null && getUnittest() instanceof UnitTestTestSuite;
	}

	private void setReport(ValidationReport report) {
		this.fReport = report;
	}

	@Override
	public void setRepositoryObject(RepositoryObject repositoryObject) {
		this.fRepositoryObject = repositoryObject;
	}
	
	private void setUnittest(AbstractUnitTest unittest) {
		this.fUnittest = unittest;
	}	
}
