/*
 * Represents one node of the report tree, either a test suite or a test case, and converts it to
 * and from a dom4j "testsuite" or "testcase" element. A suite holds nested unit tests. A case
 * carries a workflow name and a list of ValidationReportBreakpoint entries. Both kinds carry a
 * name, a result and error messages. Nodes are built from the UnitTestTestSuite or
 * UnitTestTestCase models or parsed from XML. When parsing, a node without an explicit result
 * attribute takes its result from its children.
 */
package com.velnonex.ibis.server.unittest.validation.report;

import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;
import com.velnonex.ibis.server.unittest.model.UnitTestTestSuite;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;
import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ValidationReportUnitTest {

    public static final String ELEMENT_NAME_ERROR = "error";
    public static final String ELEMENT_NAME_TESTSUITE = "testsuite";
    public static final String ELEMENT_NAME_TESTCASE = "testcase";

    private static final String ATTRIBUTE_NAME_NAME = "name";
    private static final String ATTRIBUTE_NAME_WORKFLOW = "workflow";
    private static final String ATTRIBUTE_NAME_RESULT = "result";

    private String fName = "";
    private String fWorkflowName = "";
    private boolean fResult = false;
    /**
     * The two kind flags are independent. A node with neither flag set is written as a testsuite.
     */
    private boolean fIsTestCase = false;
    private boolean fIsTestSuite = false;
    /**
     * Breakpoints are written only for test cases, while nested unit tests are written for either
     * kind.
     */
    private final List<ValidationReportBreakpoint> fBreakPointList = new Vector<>();
    private final List<ValidationReportUnitTest> fUnittestList = new Vector<>();
    /**
     * Error messages are kept apart from breakpoint information and become sibling "error"
     * elements of the node.
     */
    private final List<String> fErrorMessageList = new Vector<>();

    public ValidationReportUnitTest() {

    }

    /**
     * The result stays false until setValidationResult is called.
     */
    public ValidationReportUnitTest (UnitTestTestCase testCase) {
        setName(testCase.getName());
        setWorkflowName(testCase.getWorkflowName());
        setIsTestCase(true);
    }

    public ValidationReportUnitTest(UnitTestTestSuite testSuite) {
        setName(testSuite.getName());
        setIsTestSuite(true);
    }

    public ValidationReportUnitTest(Element unitTestElement) {
        parse(unitTestElement);
    }

    public void addBreakPoint(ValidationReportBreakpoint breakPoint) {
        fBreakPointList.add(breakPoint);
    }

    /**
     * Returns the new child so the caller can keep filling it, e.g. add breakpoints to a case or
     * cases to a suite.
     */
    public ValidationReportUnitTest addTestCase(UnitTestTestCase testCase) {
        ValidationReportUnitTest unitTest = new ValidationReportUnitTest(testCase);
        addUnittest(unitTest);
        return unitTest;
    }

    public ValidationReportUnitTest addTestSuite(UnitTestTestSuite testSuite) {
        ValidationReportUnitTest unitTest = new ValidationReportUnitTest(testSuite);
        addUnittest(unitTest);
        return unitTest;
    }

    public void addUnittest(ValidationReportUnitTest unitTest) {
        fUnittestList.add(unitTest);
    }

    public Element asXML() {
        // A testsuite element is created first and replaced only when the node is a test case.
        Element unittestElement = DocumentHelper.createElement(ELEMENT_NAME_TESTSUITE);

        if (getIsTestCase()) {
            unittestElement = DocumentHelper.createElement(ELEMENT_NAME_TESTCASE);
            unittestElement.addAttribute(ATTRIBUTE_NAME_WORKFLOW, getWorkflowName());

            List<ValidationReportBreakpoint> bpList = getBreakpointList();
            for (ValidationReportBreakpoint bp : bpList) {
                unittestElement.add(bp.asXML());
            }
        }

        List<ValidationReportUnitTest> unitTests = getUnittestList();
        for (ValidationReportUnitTest unitTest : unitTests) {
            unittestElement.add(unitTest.asXML());
        }

        // The name and result attributes are added after the children. Because result is always
        // written, a re-parse reads it back instead of deriving it.
        unittestElement.addAttribute(ATTRIBUTE_NAME_NAME, getName());
        unittestElement.addAttribute(ATTRIBUTE_NAME_RESULT, Boolean.toString(getValidationResult()));

        if (!fErrorMessageList.isEmpty()) {
            for (String errorMsg : fErrorMessageList) {
                Element errorElement = DocumentHelper.createElement(ELEMENT_NAME_ERROR);
                errorElement.setText(errorMsg);
                unittestElement.add(errorElement);
            }
        }

        return unittestElement;
    }

    public List<ValidationReportBreakpoint> getBreakpointList() {
        return fBreakPointList;
    }

    /**
     * An explicit attribute wins, and a value that is not "true" parses as false.
     */
    private boolean getInternalValidationResult(Element unittestElement) {
        String result = unittestElement.attributeValue(ATTRIBUTE_NAME_RESULT, "");

        if (StringUtil.isSet(result)) {
            return Boolean.parseBoolean(result);
        }

        // Without a result attribute the result is derived from the contained tests
        boolean validationResult = true;
        List<ValidationReportUnitTest> unitTests = getUnittestList();

        // An empty list leaves the result true. Children true, false, true give false.
        for (ValidationReportUnitTest unitTest : unitTests) {
            validationResult &= unitTest.getValidationResult();
        }

        return validationResult;
    }

    public boolean getIsTestCase() {
        return fIsTestCase;
    }

    public boolean getIsTestSuite() {
        return fIsTestSuite;
    }

    public String getName() {
        return fName;
    }

    public List<ValidationReportUnitTest> getUnittestList() {
        return fUnittestList;
    }

    public boolean getValidationResult() {
        return fResult;
    }

    public String getWorkflowName() {
        return fWorkflowName;
    }

    private void parse(Element unitTestElement) {
        if (unitTestElement == null) {
            return;
        }

        setName(unitTestElement.attributeValue(ATTRIBUTE_NAME_NAME, ""));
        // Only direct "error" children are collected, in document order.
        for (Element errorElement : unitTestElement.elements(ELEMENT_NAME_ERROR)) {
            addErrorResult(errorElement.getText());
        }
        // Element names other than testsuite and testcase set neither flag, so such a node keeps
        // only its name, errors and result.
        String type = unitTestElement.getName();
        if (type.equals(ELEMENT_NAME_TESTSUITE)) {
            setIsTestSuite(true);
            // Every child element of a suite other than an error element becomes a nested unit test.
            parseTestSuite(unitTestElement.elements());
        }
        if (type.equals(ELEMENT_NAME_TESTCASE)) {
            setIsTestCase(true);
            parseTestCase(unitTestElement);
        }
        // This runs last because the fallback result needs the nested unit tests parsed just
        // above.
        setValidationResult(getInternalValidationResult(unitTestElement));
    }

    private void parseTestCase(Element unittestElement) {
        setWorkflowName(unittestElement.attributeValue(ATTRIBUTE_NAME_WORKFLOW, ""));
        // Only direct "breakpoint" children are read, and a case without any keeps an empty list.
        setBreakPointList(unittestElement.elements(ValidationReportBreakpoint.ELEMENT_NAME_BREAKPOINT));
    }

    private void parseTestSuite(List<Element> unitTestElementList) {
        if (unitTestElementList == null || unitTestElementList.isEmpty()) {
            return;
        }

        // An empty or null list returns before this clear, so a suite with no children keeps
        // whatever list it already had.
        fUnittestList.clear();

        for (Element unitTestElement : unitTestElementList) {
            // Error elements are skipped here because parse has already collected them as
            // messages.
            if (!ELEMENT_NAME_ERROR.equals(unitTestElement.getName())) {
                addUnittest(new ValidationReportUnitTest(unitTestElement));
            }
        }

    }

    private void setBreakPointList(List<Element> breakPointElements) {
        if (breakPointElements == null || breakPointElements.isEmpty()) {
            return;
        }

        // Replaces any existing breakpoints with the parsed ones, and keeps the element order.
        fBreakPointList.clear();

        for (Element bp : breakPointElements) {
            addBreakPoint(new ValidationReportBreakpoint(bp));
        }
    }

    public void setIsTestCase(boolean isTestCase) {
        fIsTestCase = isTestCase;
    }

    public void setIsTestSuite(boolean isTestSuite) {
        fIsTestSuite = isTestSuite;
    }

    public void setName(String name) {
        fName = name;
    }

    public void setValidationResult(boolean validationResult) {
        fResult = validationResult;
    }

    public void setWorkflowName(String workflowName) {
        fWorkflowName = workflowName;
    }

    public void addErrorResult(String errorMessage) {
        fErrorMessageList.add(errorMessage);
    }
}
