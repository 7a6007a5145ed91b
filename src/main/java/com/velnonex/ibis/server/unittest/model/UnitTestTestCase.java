/*
 * Holds one test case: name and description from AbstractUnitTest, a workflow name and
 * WorkflowUID, at most one start point, and a list of breakpoints. parse reads a "testcase"
 * element into these fields. asXML and asXMLWithFileContent write it back; they differ only in the
 * fileContent flag passed to each point. setPoints merges a newly supplied set of points into the
 * current ones, keeping the old point objects wherever a new point sits at the same module.
 * isValid demands a workflow name, a UID, a start point and at least one breakpoint before
 * deferring to the superclass.
 */
package com.velnonex.ibis.server.unittest.model;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.WorkflowUID;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class UnitTestTestCase extends AbstractUnitTest {

	public static final String ELEMENT_NAME_TESTCASE = "testcase";

	private static final String ELEMENT_NAME_STARTPOINT = "startpoint";

	private static final String ELEMENT_NAME_BREAKPOINT = "breakpoint";

	private static final String ATTRIBUTE_NAME_WORKFLOW_NAME = "workflowName";

	private static final String ATTRIBUTE_NAME_WORKFLOW_UID = "workflowUID";

	private WorkflowUID workflowUID = null;

	private String workflowName = "";

	private UnitTestStartPoint startPoint = null;

	/**
	 * The single-argument addBreakPoint inserts at index 0, so this list fills in reverse: adding
	 * A and then B gives [B, A].
	 */
	private final List<UnitTestBreakPoint> breakPoints = new Vector<UnitTestBreakPoint>();

	public UnitTestTestCase() {
		super();
	}

	public UnitTestTestCase(Element testCaseElement) {
		this();
		parse(testCaseElement);
	}


	/**
	 * Clears the current points, then walks the new ones. Where atSameModule matches, it reuses
	 * the old object and copies the new start file and variables, or the new comparison, into it.
	 * Otherwise the new object is kept. Old breakpoints with no matching new point are dropped,
	 * and if several start points are given, the last one wins.
	 */
	public void setPoints(List<UnitTestPoint> unitTestPoints) {
		// check old startPoint/breakPoints
		UnitTestStartPoint oldStartPoint = startPoint;
		// The snapshot has to be taken before removeBreakPoints, because clearing the live list
		// would lose the old objects to match against.
		List<UnitTestBreakPoint> oldBreakPoints = new ArrayList<>(this.breakPoints);
		this.removeStartPoint();
		removeBreakPoints();

		// set new startPoint with data from oldStartPoint if same module... else nothing ;)
		// set new breakPoints with comparison from old one if same module... else nothing ;)
		for (UnitTestPoint unitTestPoint : unitTestPoints) {
			// check startPoint
			if (unitTestPoint instanceof UnitTestStartPoint newStartPoint) {
				if (oldStartPoint != null && oldStartPoint.atSameModule(newStartPoint)) {
					// same implementations (just add all new data)
					oldStartPoint.setStartFile(newStartPoint.getStartFile());
					// This overwrites even with null, so a new point without variables clears them
					// on the reused point.
					oldStartPoint.setVariables(newStartPoint.getVariables());
					setStartPoint(oldStartPoint);
				}
				else {
					// not same implementation
					setStartPoint(newStartPoint);
				}
			}
			// check breakPoints
			else if (unitTestPoint instanceof UnitTestBreakPoint newBreakPoint) {
				boolean foundOldBreakpoint = false;
				// A matched old breakpoint stays in oldBreakPoints, so two new breakpoints at the
				// same module both resolve to the same old object.
				for (UnitTestBreakPoint oldBreakPoint : oldBreakPoints) {
					if (newBreakPoint.atSameModule(oldBreakPoint)) {
						// same breakPoint
						foundOldBreakpoint = true;
						oldBreakPoint.setValidationByCompare(newBreakPoint.getComparison());
						// Because this prepends, the merged list ends up in the reverse of the
						// input order.
						addBreakPoint(oldBreakPoint);
						break;
					}
				}
				if (!foundOldBreakpoint) {
					// not same implementation
					addBreakPoint(newBreakPoint);
				}
			}
		}
	}

	public boolean hasStartPoint() {
		return startPoint != null;
	}

	public UnitTestStartPoint getStartPoint() {
		return startPoint;
	}

	private void setStartPoint(Element startPointElement) {
		if (startPointElement != null) {
			setStartPoint(new UnitTestStartPoint(startPointElement));
		}
	}

	public void setStartPoint(UnitTestStartPoint startPoint) {
		this.startPoint = startPoint;
	}

	public void removeStartPoint() {
		this.startPoint = null;
	}

	public boolean hasBreakPoints() {
		return !breakPoints.isEmpty();
	}

	private void addBreakPoint(Element breakPointElement) {
		if (breakPointElement != null) {
			addBreakPoint(new UnitTestBreakPoint(breakPointElement));
		}
	}

	public void addBreakPoint(UnitTestBreakPoint breakPoint) {
		addBreakPoint(0, breakPoint);
	}

	public void addBreakPoint(int index, UnitTestBreakPoint breakPoint) {
		breakPoints.add(index, breakPoint);
	}

	/**
	 * Each element goes through the prepending addBreakPoint, so document order X, Y becomes the
	 * list [Y, X], and asXML then writes Y before X.
	 */
	private void addBreakPoints(List<Element> breakPointList) {
		if (breakPointList == null || breakPointList.isEmpty())
			return;

		for (Element breakPoint : breakPointList) {
			addBreakPoint(breakPoint);
		}
	}

	public void removeBreakPoint(UnitTestBreakPoint breakPoint) {
		breakPoints.remove(breakPoint);
	}

	public void removeBreakPoints() {
		breakPoints.clear();
	}

	public List<UnitTestBreakPoint> getBreakPoints() {
		return breakPoints;
	}

	public WorkflowUID getWorkflowUID() {
		return workflowUID;
	}

	public void setWorkflowUID(WorkflowUID workflowUID) {
		this.workflowUID = workflowUID;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	private void setDescription(Element description) {
		if (description != null) {
			setDescription(description.getText());
		}
	}
	
	/**
	 * Identical to asXML except that each point is asked to include its file content.
	 */
	public Document asXMLWithFileContent() {
		Element testCase = DocumentHelper.createElement(ELEMENT_NAME_TESTCASE);
		testCase.addAttribute("name", getName());
		testCase.addAttribute(ATTRIBUTE_NAME_WORKFLOW_NAME, getWorkflowName());
		// workflowUID is dereferenced without a null check, so it must be set before serialising.
		testCase.addAttribute(ATTRIBUTE_NAME_WORKFLOW_UID, getWorkflowUID().toString());

		// The description element is omitted when none is set.
		if (getDescription() != null) {
			Element description = testCase.addElement("description");
			description.setText(getDescription());
		}

		if (hasStartPoint())
			testCase.add(getStartPoint().asXML(true));

		if (hasBreakPoints()) {
			for (UnitTestBreakPoint breakPoint : getBreakPoints()) {
				testCase.add(breakPoint.asXML(true));
			}
		}

		return DocumentHelper.createDocument(testCase);
	}
	
	@Override
	public Document asXML() {
		Element testCase = DocumentHelper.createElement(ELEMENT_NAME_TESTCASE);
		testCase.addAttribute("name", getName());
		testCase.addAttribute(ATTRIBUTE_NAME_WORKFLOW_NAME, getWorkflowName());
		testCase.addAttribute(ATTRIBUTE_NAME_WORKFLOW_UID, getWorkflowUID().toString());

		if (getDescription() != null) {
			Element description = testCase.addElement("description");
			description.setText(getDescription());
		}

		if (hasStartPoint())
			testCase.add(getStartPoint().asXML(false));

		if (hasBreakPoints()) {
			for (UnitTestBreakPoint breakPoint : getBreakPoints()) {
				testCase.add(breakPoint.asXML(false));
			}
		}

		return DocumentHelper.createDocument(testCase);
	}
	
	/**
	 * Copies name, workflow name, workflow UID, description, start point and breakpoints. Each point is copied through its own
	 * copy().
	 */
	public UnitTestTestCase copy()
	{
		UnitTestTestCase testCaseCopy = new UnitTestTestCase();
		testCaseCopy.setName(getName());
		testCaseCopy.setWorkflowName(getWorkflowName());
		// The copy shares the same WorkflowUID object, since the setter only assigns the
		// reference.
		testCaseCopy.setWorkflowUID(getWorkflowUID());
		testCaseCopy.setDescription(getDescription());
		
		if (this.hasStartPoint())
		{
			testCaseCopy.setStartPoint(this.getStartPoint().copy());
		}
		
		if (hasBreakPoints())
		{
			List<UnitTestBreakPoint> breakPointList = this.getBreakPoints();
			for (UnitTestBreakPoint copiedBreakPoint : breakPointList)
			{
				// addBreakPoint prepends, so the copy holds the breakpoints in the reverse of the
				// original's order.
				testCaseCopy.addBreakPoint(copiedBreakPoint.copy());
			}
		}
		
		return testCaseCopy;
	}

	private void parse(Element testCaseElement) {
		if (testCaseElement == null)
			return;
		// An element with any other name is ignored, leaving every field at its default.
		if (!testCaseElement.getName().equals(ELEMENT_NAME_TESTCASE))
			return;

		setName(testCaseElement.attributeValue("name", ""));
		setWorkflowName(testCaseElement.attributeValue(ATTRIBUTE_NAME_WORKFLOW_NAME, ""));
		// When the attribute is missing, null is passed to the WorkflowUID constructor.
		setWorkflowUID(new WorkflowUID(testCaseElement.attributeValue(ATTRIBUTE_NAME_WORKFLOW_UID, null)));
		setDescription(testCaseElement.element("description"));
		setStartPoint(testCaseElement.element(ELEMENT_NAME_STARTPOINT));
		addBreakPoints(testCaseElement.elements(ELEMENT_NAME_BREAKPOINT));
	}

	/**
	 * Replaces the list, but each add prepends, so the input [A, B] is stored as [B, A].
	 */
	public void setBreakPoints(List<UnitTestBreakPoint> breakPoints) 
	{
		this.breakPoints.clear();
		for(UnitTestBreakPoint breakPoint : breakPoints) {
			addBreakPoint(breakPoint);
		}
	}
	
	@Override
	public boolean isValid() {
		if(StringUtil.isNotSet(getWorkflowName())) {
			return false;
		}
		// A UID whose string form is unset makes the case invalid, just as a null UID does.
		if(getWorkflowUID() == null || StringUtil.isNotSet(getWorkflowUID().toString())) {
			return false;
		}
		if(getStartPoint() == null) {
			return false;
		}
		if(getBreakPoints() == null || getBreakPoints().isEmpty()) {
			return false;
		}
		return super.isValid();
	}

}
