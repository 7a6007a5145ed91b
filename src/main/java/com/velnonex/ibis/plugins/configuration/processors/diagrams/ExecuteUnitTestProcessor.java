package com.velnonex.ibis.plugins.configuration.processors.diagrams;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.plugins.configuration.processors.utils.WorkflowModuleUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

/**
 * The Class ExecuteUnitTestProcessor.
 * 
 */
public class ExecuteUnitTestProcessor extends AbstractISConfigurationProcessor {

	/** The Constant OPERATION_EXECUTE_UNIT_TEST. */
	public static final String OPERATION_EXECUTE_UNIT_TEST = "executeUnittest";

	/** The Constant Tracer. */
	private static final IBISTracer Tracer = IBISTracer.getTracer(ExecuteUnitTestProcessor.class);

	@Override
	protected void doProcess() throws Exception {
		String repositoryUID = getRepositoryUID();
		String repositoryPath = getRepositoryPath();
		String tagName = getTagName();
		Document report = executeUnitTest(repositoryUID, repositoryPath, tagName);
		// When the server returns a blank report, null is passed as the response content.
		getResponse().addResponseContent(report);
	}

	@Override
	protected String getOperationName() {
		return OPERATION_EXECUTE_UNIT_TEST;
	}

	private Document executeUnitTest(String repositoryUID, String repositoryPath, String tagName)
			throws VelnonexException {
		String report = getUnitTestExecutionReport(repositoryUID, repositoryPath, tagName);
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("processOperation(): report=\n" + report);
		}
		// A blank report yields null instead of a parse attempt.
		if (StringUtils.isNotBlank(report)) {
			return XmlUtil.getDocument(new StringReader(report));
		}
		return null;
	}

	/**
	 * Gets the unit test execution report.
	 * 
	 * @param repositoryUID
	 *            the repository uid
	 * @param repositoryPath
	 *            the repository path
	 * @param tagName
	 *            the tag name
	 * @return the unit test execution report
	 * @throws VelnonexException
	 *             the velnonex exception
	 */
	private String getUnitTestExecutionReport(String repositoryUID, String repositoryPath, String tagName)
			throws VelnonexException {
		String objectType = getObjectType(repositoryUID, repositoryPath, tagName);
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("executeUnitTest(): call client...");
		}
		// The object name is always the operation constant. The object type selects what is
		// tested.
		String objectName = OPERATION_EXECUTE_UNIT_TEST;
		return getObjectFromServer(objectName, objectType);
	}

	/**
	 * Gets the object type.
	 * 
	 * @param uid
	 *            the uid
	 * @param path
	 *            the path
	 * @return the object type
	 */
	String getObjectType(String uid, String path, String tagName) {
		// A UID wins over a path. If both are blank the selector stays empty, and at most a tag
		// suffix follows.
		StringBuilder objectType = new StringBuilder();
		if (StringUtils.isNotBlank(uid)) {
			objectType.append("uid:");
			objectType.append(uid);
		} else if (StringUtils.isNotBlank(path)) {
			objectType.append("path:");
			objectType.append(path);
		}

		// A non-head tag is appended after four underscores. With UID "abc" and such a tag "v1"
		// the result is "uid:abc____v1".
		if (WorkflowModuleUtil.isNotHeadTag(tagName)) {
			objectType.append("____");
			objectType.append(tagName);
		}

		return objectType.toString();
	}

	/**
	 * Gets the tag name.
	 * 
	 * @return the tag name
	 */
	String getTagName() {
		return getTextFromChildElement("TagName");
	}

	/**
	 * Gets the repository path.
	 * 
	 * @return the repository path
	 */
	String getRepositoryPath() {
		return getTextFromChildElement("Path");
	}

	/**
	 * Gets the repository uid.
	 * 
	 * @return the repository uid
	 */
	String getRepositoryUID() {
		return getTextFromChildElement("UID");
	}

}
