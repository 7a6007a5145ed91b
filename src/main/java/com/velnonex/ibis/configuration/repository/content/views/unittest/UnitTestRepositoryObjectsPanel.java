package com.velnonex.ibis.configuration.repository.content.views.unittest;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryFilter;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterPanel;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterTable;
import com.velnonex.ibis.configuration.repository.content.views.AbstractTabPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.server.repository.types.RepositoryFile;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.unittest.model.AbstractUnitTest;
import com.velnonex.ibis.server.unittest.model.UnittestTestCaseFactory;
import com.velnonex.ibis.server.unittest.validation.report.ValidationReport;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * A panel for viewing unit test objects. This includes test cases, test suites and test case data as well as test reports.  
 *
 */
public class UnitTestRepositoryObjectsPanel extends AbstractRepositoryFilterPanel {

	/**
	 * These suffixes set both the tree filter and how insertRepositoryObject classifies an object.
	 * They are compared with the lower-cased object name, so they must stay lower case.
	 */
	public static final String FILE_EXTENSION_UNITTEST = ".unittest";
	public static final String FILE_EXTENSION_DATA = ".data";
	public static final String FILE_EXTENSION_REPORT = ".report";

	private RepositoryFilter fFilter;

	public UnitTestRepositoryObjectsPanel() {
		this(true);
	}

	/**
	 * creates a new UnitTestRepositoryObjectsPanel
	 * @param detailPanelVisible if true, show a detail panel 
	 */
	public UnitTestRepositoryObjectsPanel(boolean detailPanelVisible) {
		this(detailPanelVisible, true);
	}

	/**
	 * @param detailPanelVisible if true, show a detail panel
	 * @param showReports if true, show also report files
	 */
	public UnitTestRepositoryObjectsPanel(boolean detailPanelVisible, boolean showReports) {
		super(detailPanelVisible);

		// Report files are listed only when showReports is true. Test case and data files are
		// always included.
		if (showReports) {
			fFilter = RepositoryFilter.createFileExtensionFilters(new String[] {FILE_EXTENSION_UNITTEST, FILE_EXTENSION_DATA, FILE_EXTENSION_REPORT });	
		} else {
			fFilter = RepositoryFilter.createFileExtensionFilters(new String[] {FILE_EXTENSION_UNITTEST, FILE_EXTENSION_DATA });
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AbstractTabPanel createDetailTabContent() {
		return new UnitTestDetailTabPanel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AbstractRepositoryFilterTable createOverviewTable() {
		return new UnitTestOverviewTable(new UnitTestOverviewTableModel());
	}

	/**
	 * returns the unittest that is currently selected or null if none is
	 * @return the unittest that is currently selected or null if none is
	 */
	protected AbstractUnitTest getSelectedUnittest() {
		int row = getOverviewTable().getSelectedRow();
		if (row < 0)
			return null;

		// The cast relies on createOverviewTable installing a UnitTestOverviewTableModel. Any
		// other base model makes this fail.
		return ((UnitTestOverviewTableModel)getOverviewTable().getBaseTableModel()).getUnittest(row);
	}

	/**
	 * returns the report that is currently selected or null if none is
	 * @return the report that is currently selected or null if none is
	 */
	protected ValidationReport getSelectedReport() {
		int row = getOverviewTable().getSelectedRow();
		if (row < 0)
			return null;

		return ((UnitTestOverviewTableModel)getOverviewTable().getBaseTableModel()).getValidationReport(row);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTitle() {
		return BasePanel.getLangString("Repository.View.UnitTest");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RepositoryFilter getTreeFilter() {
		return fFilter;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void insertRepositoryObject(RepositoryObject repositoryObject) {
		// A null object is ignored, so callers may pass the result of a lookup that found nothing.
		if (repositoryObject == null) {
			return;
		}

		// handle test cases
		if (isTestCase(repositoryObject)) {
			// The file is read from the repository as the current user and parsed into a test case
			// or suite. If that throws IOException or VelnonexException, no row is appended.
			try {
				InputStream is = GenericRepositoryAccess.getInstance(CurrentUser.getName()).getInputStream(repositoryObject.getPath(), null);
				AbstractUnitTest unittest = UnittestTestCaseFactory.getInstance(XmlUtil.getDocument(is));
				UnitTestRepositoryTestCase testcase = new UnitTestRepositoryTestCase(repositoryObject, unittest);
				this.getOverviewTable().getTM().appendRow(testcase);
			} catch (IOException e) {
			} catch (VelnonexException e) {
			}
		} else if (isTestCaseData(repositoryObject)) {
			// handle testcase data files
			UnitTestRepositoryTestCaseData testcaseData = new UnitTestRepositoryTestCaseData(repositoryObject);
			this.getOverviewTable().getTM().appendRow(testcaseData);
		} else if (isTestCaseReport(repositoryObject)) {
			// handle report files
			try {
				// A report is parsed from its XML root element. It is shown through the same
				// wrapper as test cases, with only the report set.
				InputStream is = GenericRepositoryAccess.getInstance(CurrentUser.getName()).getInputStream(repositoryObject.getPath(), null);
				ValidationReport report = new ValidationReport(XmlUtil.getDocument(is).getRootElement());
				UnitTestRepositoryTestCase testcase = new UnitTestRepositoryTestCase(repositoryObject, report);

				this.getOverviewTable().getTM().appendRow(testcase);
			} catch (IOException e) {
			} catch (VelnonexException e) {
			}
		}
	}

	/**
	 * returns true if the given object is a test case report
	 * @param repositoryObject the object to check
	 * @return true if the object is a report
	 */
	public static boolean isTestCaseReport(RepositoryObject repositoryObject) {
		if (repositoryObject == null) {
			return false;
		}

		// Matching ignores case, so "Result.REPORT" also counts as a report. The same holds for
		// the two checks below.
		return repositoryObject.getName().toLowerCase().endsWith(FILE_EXTENSION_REPORT);
	}

	/**
	 * returns true if the given object is a unittest
	 * @param repositoryObject the object to check
	 * @return true if the object is a unittest
	 */
	public static boolean isTestCase(RepositoryObject repositoryObject) {
		if (repositoryObject == null) {
			return false;
		}

		return repositoryObject.getName().toLowerCase().endsWith(FILE_EXTENSION_UNITTEST);
	}

	/**
	 * returns true if the given object is a unittest data file
	 * @param repositoryObject the object to check
	 * @return true if the object is a unittest data file
	 */
	public static boolean isTestCaseData(RepositoryObject repositoryObject) {
		if (repositoryObject == null) {
			return false;
		}

		return repositoryObject.getName().toLowerCase().endsWith(FILE_EXTENSION_DATA);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public RepositoryFile createNewRepositoryObject(String fileName) {
		// Objects created from this view are given the .unittest extension, which makes them test
		// case files.
		String name = FileUtil.getCorrectFileName(fileName, FILE_EXTENSION_UNITTEST);

		RepositoryFile file = new RepositoryFile(name);		
		// New test case files are stored as UTF-8 XML and cannot be read anonymously.
		file.setContentType("application/xml");
		file.setContentEncoding("UTF-8");
		file.setDescription("Unit test file");
		file.setAnonymousReadable(false);

		return file;
	}
}
