/*
 * Turns test case XML into an AbstractUnitTest, reading it from bytes, a stream, a local path, an
 * already parsed Document or a repository object. The root element name decides the type:
 * "testcase" gives UnitTestTestCase and "testsuite" gives UnitTestTestSuite. Every overload
 * funnels into getInstance(Document). The repository overload throws where the others return null.
 */
package com.velnonex.ibis.server.unittest.model;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.Element;

public final class UnittestTestCaseFactory {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(UnittestTestCaseFactory.class);

	public static AbstractUnitTest getInstance(byte[] bytes) throws VelnonexException {
		return getInstance(XmlUtil.getDocument(bytes));
	}
	
	/**
	 * Returns null for a null document, a missing root, or any root name other than testcase or
	 * testsuite.
	 */
	public static AbstractUnitTest getInstance(Document testCaseDocument) {
		if (testCaseDocument == null)
			return null;
		Element root = testCaseDocument.getRootElement();
		if (root == null)
			return null;
		
		String rootName = root.getName();
		if (rootName.equals(UnitTestTestCase.ELEMENT_NAME_TESTCASE)) {
			return new UnitTestTestCase(root);
		} else if (rootName.equals(UnitTestTestSuite.ELEMENT_NAME_TESTSUITE)) {
			return new UnitTestTestSuite(root);
		}
		return null;
	}

	public static AbstractUnitTest getInstance(InputStream inputStream) 
	throws VelnonexException
	{
		Document testCaseDocument = XmlUtil.getDocument(inputStream);
		return getInstance(testCaseDocument);
	}
	
	/**
	 * Unlike the other overloads, this one throws VelnonexException instead of returning null. That
	 * happens for a null object, a read failure, or a document that is neither a test case nor a
	 * suite.
	 */
	public static AbstractUnitTest getInstance(RepositoryObject testCaseRepositoryObject) throws VelnonexException 
	{
		if(testCaseRepositoryObject ==null) {
			throw new VelnonexException("UnittestTestCaseFactory.Error.RepositoryObjectIsNull");
		}
		
		Document testCaseDocument;
		try {
			String repositoryFilePath = testCaseRepositoryObject.getPath();
			String tag = null;
			InputStream inputStream = GenericRepositoryAccess.getInstance().getInputStream(repositoryFilePath, tag);
			testCaseDocument = XmlUtil.getDocument(inputStream);
		} catch (IOException e) {
			Tracer.error("getInstance()", e);
			throw new VelnonexException("UnittestTestCaseFactory.Error.ReadingTestCase",e);
		}
		
		AbstractUnitTest instance = getInstance(testCaseDocument);
		// A null here means the document parsed but its root was neither a test case nor a suite.
		if(instance==null) {
			throw new VelnonexException("UnittestTestCaseFactory.Error.ReadNoUnitTestCase");
		}
		return instance;
	}
	
	public static AbstractUnitTest getInstance(String localFilePath) {
		// A null or unset path returns null without reading anything.
		if (StringUtil.isSet(localFilePath)) {
			Document testCaseDocument = XmlUtil.getDocument(localFilePath);
			return getInstance(testCaseDocument);
		}
		return null;
	}


	/**
	 * Private, so the class is used only through its static methods.
	 */
	private UnittestTestCaseFactory() {
		super();
	}

}
