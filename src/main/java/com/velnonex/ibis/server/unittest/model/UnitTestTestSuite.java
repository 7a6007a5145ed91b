/*
 * Holds a test suite: a name, a description, responsibles, and references to test cases keyed by
 * run position. Parsing reads each "test" child and uses its "run" attribute as the position when
 * that attribute is an integer; otherwise the reference is appended. getTestcaseList returns the
 * references sorted by position. asXML renumbers them 1..n. fLastPositionInList tracks the highest
 * position used, so appended references go after it.
 */
package com.velnonex.ibis.server.unittest.model;

import com.velnonex.ibis.configuration.repository.content.views.unittest.UnitTestRepositoryTestCase;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class UnitTestTestSuite extends AbstractUnitTest {

	private static final IBISTracer Tracer = IBISTracer.getTracer(UnitTestTestSuite.class);

	public static final String ELEMENT_NAME_TESTSUITE = "testsuite";

	private static final String ELEMENT_NAME_TEST = "test";

	private static final String ATTRIBUTE_NAME_RUN = "run";

	private static final String ATTRIBUTE_NAME_RESPONSIBLES = "responsibles";

	/**
	 * A sentinel position meaning "append after the highest position used so far".
	 */
	private static final int TESTCASE_APPEND_TO_LIST = -1;

	/**
	 * Keyed by run position; a later add at the same position replaces the earlier reference.
	 */
	private final Hashtable<Integer, String> fTestcaseList = new Hashtable<Integer, String>();

	/**
	 * Starts at 0, so the first appended reference gets position 1.
	 */
	private int fLastPositionInList = 0;


	private String fResponsibles = "";

	public UnitTestTestSuite() {
		super();
	}

	public UnitTestTestSuite(String testSuiteName) {
		this();
		setName(testSuiteName);
	}

	public UnitTestTestSuite(Element testSuiteElement) {
		this();
		parse(testSuiteElement);
	}

	private void addTest(Element testElement) {
		if (testElement == null)
			return;

		String runNo = testElement.attributeValue(ATTRIBUTE_NAME_RUN, "");
		// A missing run attribute appends; a non-numeric one is logged and then also appends.
		if (StringUtil.isNotSet(runNo)) {
			addTestCase(testElement.getText());
		} else {
			try {
				int no = Integer.parseInt(runNo);
				addTestCase(testElement.getText(), no);
			} catch (NumberFormatException e) {
				Tracer.error("addTest()", e);
				addTestCase(testElement.getText());
			}
		}
	}

	public void addTestCase(String testCaseReference) {
		addTestCase(testCaseReference, TESTCASE_APPEND_TO_LIST);
	}

	/**
	 * Example: on an empty suite, append gives 1, an explicit 5 raises the last position to 5, and
	 * the next append gives 6. An explicit position below the last leaves the counter alone, and
	 * passing -1 explicitly is treated as append.
	 */
	public void addTestCase(String testCaseReference, int positionInList) {
		if (StringUtil.isNotSet(testCaseReference))
			return;

		int nextPositionInList = positionInList;
		if (positionInList == TESTCASE_APPEND_TO_LIST) {
			nextPositionInList = fLastPositionInList + 1;
			fLastPositionInList = nextPositionInList;
		}
		fTestcaseList.put(nextPositionInList, testCaseReference);
		// While appending, positionInList is -1, so the counter is only raised here for explicit
		// positions.
		if (positionInList > fLastPositionInList)
			fLastPositionInList = positionInList;
	}

	private void addTests(List<Element> testList) {
		if (testList == null || testList.isEmpty())
			return;

		for (Element test : testList) {
			addTest(test);
		}
	}

	@Override
	public Document asXML() {
		Element testSuite = DocumentHelper.createElement(ELEMENT_NAME_TESTSUITE);
		testSuite.addAttribute("name", getName());
		testSuite.addAttribute(ATTRIBUTE_NAME_RESPONSIBLES, getResponsibles());

		// Unlike the test case, the suite always writes a description element.
		Element description = testSuite.addElement("description");
		description.setText(getDescription());

		if (!getTestcaseList().isEmpty()) {
			List<String> list = getTestcaseList();
			// Run numbers are regenerated consecutively, so stored positions 2, 7, 9 are written
			// as 1, 2, 3.
			for (int i=0; i<list.size(); i++) {
				Element test = testSuite.addElement(ELEMENT_NAME_TEST);
				String testCaseReference = list.get(i);
				test.addAttribute(ATTRIBUTE_NAME_RUN,String.valueOf(i+1));
				test.addText(testCaseReference);
			}
		}
		return DocumentHelper.createDocument(testSuite);
	}

	public String getResponsibles() {
		return fResponsibles;
	}

	/**
	 * Copies the keys, sorts them ascending and collects the references in that order, skipping
	 * unset values.
	 */
	public List<String> getTestcaseList() {
		List<String> testCaseList = new Vector<String>(fTestcaseList.size());
		Set<Integer> keys = fTestcaseList.keySet();
		List<Integer> keyList = new Vector<Integer>(keys);
		Collections.sort(keyList);
		for (Integer key : keyList) {
			String value = fTestcaseList.get(key);
			if (StringUtil.isSet(value)) {
				testCaseList.add(value);
			}
		}
		return testCaseList;
	}

	private void parse(Element testSuiteElement) {
		if (testSuiteElement == null)
			return;
		if (!testSuiteElement.getName().equals(ELEMENT_NAME_TESTSUITE))
			return;

		setName(testSuiteElement.attributeValue("name", ""));
		setResponsibles(testSuiteElement.attributeValue(ATTRIBUTE_NAME_RESPONSIBLES, ""));
		setDescription(testSuiteElement.element("description"));
		addTests(testSuiteElement.elements(ELEMENT_NAME_TEST));
	}

	private void setDescription(Element description) {
		if (description == null)
			return;
		setDescription(description.getText());
	}

	public void setResponsibles(String responsible) {
		fResponsibles = responsible;
	}

	public void setTestCasesFromTestCaseObjectsList(List<UnitTestRepositoryTestCase> testCaseList) 
	{
		// Resetting the counter makes the references take positions 1..n in list order.
		this.fLastPositionInList = 0;
		this.fTestcaseList.clear();
		for(UnitTestRepositoryTestCase testCase : testCaseList) {
			// The repository object's UUID serves as the test case reference.
			addTestCase(testCase.getRepositoryObject().getUUID());
		}
	}

	public void setTestCases(List<String> testCaseReferenceList) {
		this.fLastPositionInList = 0;
		this.fTestcaseList.clear();
		for (String testCaseReference : testCaseReferenceList) {
			addTestCase(testCaseReference);
		}
	}

}
