/*
 * Represents a test case data file as a row with no parsed content. Its name and description come
 * straight from the repository object. The constructor reads the part of the file name before the
 * first underscore to tell start-point files from break-point files.
 */
package com.velnonex.ibis.configuration.repository.content.views.unittest;

import com.velnonex.ibis.server.repository.types.RepositoryObject;

import org.dom4j.Document;

/**
 *
 * A wrapper for an test case data object when displaying it in the repository. 
 *
 */
public class UnitTestRepositoryTestCaseData extends UnitTestRepositoryTestCase {
	
	private RepositoryObject fRepositoryObject = null;
	private String unitTestName = "";
	private String workflowName = "";
	private int type = TYPE_UNKNOWN;

	private static final int TYPE_UNKNOWN = 0;
	private static final int TYPE_STARTPOINT = 1;
	private static final int TYPE_BREAKPOINT = 2;
	
	private static final String STRING_STARTPOINT = "StartFile";
	private static final String STRING_BREAKPOINT = "BreakPointFile";
	
	public UnitTestRepositoryTestCaseData(RepositoryObject repositoryObject) {
		super(repositoryObject, (Document) null);
		// Needed because this class declares its own fRepositoryObject. The overridden setter runs
		// during the super constructor, but this class's field initializer runs afterwards and
		// resets the field to null.
		setRepositoryObject(repositoryObject);
		
		// For "StartFile_flow_Test.data" the parts are StartFile, flow and Test.data, so
		// unitTestName becomes "Test.data" and type becomes TYPE_STARTPOINT. A name with fewer
		// than three parts keeps TYPE_UNKNOWN and an empty unitTestName.
		String[] parts = getRepositoryObject().getName().split("_");
		if (parts.length > 2) {
			this.unitTestName = parts[2];
			if (parts[0].indexOf(STRING_STARTPOINT) != -1) {
				type = TYPE_STARTPOINT;
			} else if (parts[0].indexOf(STRING_BREAKPOINT) != -1) {
				type = TYPE_BREAKPOINT;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getIcon() {
		return "16x16/colored/icon_unittest_case_16.png";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		// Cuts the name at the first ".data", found ignoring case, so "Login.DATA" gives "Login".
		return fRepositoryObject.getName().substring(0, fRepositoryObject.getName().toLowerCase().indexOf(".data"));
	}


	public String getDescription() {
		return fRepositoryObject.getDescription();
	}

	public String getWorkflowName() {
		return workflowName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RepositoryObject getRepositoryObject() {
		return fRepositoryObject;
	}
	
	@Override
	public void setRepositoryObject(RepositoryObject repositoryObject) {
		this.fRepositoryObject = repositoryObject;
	}
}
