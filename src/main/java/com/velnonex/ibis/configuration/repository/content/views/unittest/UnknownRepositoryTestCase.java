/*
 * Stands in as a table row for a suite entry whose test case could not be loaded. It has no
 * repository object and the fixed name "NOT FOUND". Because it always reports itself as a test
 * case, the inherited getIcon gives it the test case icon.
 */
package com.velnonex.ibis.configuration.repository.content.views.unittest;

import com.velnonex.ibis.server.repository.types.RepositoryObject;

import org.dom4j.Document;

/**
 * 
 * A placeholder for a unittest that could not be found
 *
 */
public class UnknownRepositoryTestCase extends UnitTestRepositoryTestCase {

	public UnknownRepositoryTestCase() {
		super((RepositoryObject) null, (Document) null);
	}

	@Override
	public boolean isTestCase() {
		return true;
	}

	@Override
	public boolean isTestSuite() {
		return false;
	}

	@Override
	public boolean isReport() {
		return false;
	}
	
	@Override
	public String getName() {
		return "NOT FOUND";
	}
}
