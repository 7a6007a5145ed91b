/*
 * Swing tree node that holds a TestCaseInfo, a start point or a breakpoint as its user object.
 * Test case nodes allow children; point nodes do not. A test case node builds its children lazily
 * on the first getChildCount call: the start point first, then each breakpoint. removeAllChildren
 * clears the build flag, so the next count rebuilds the children from the current test case.
 * isLeaf asks the TestCaseInfo instead of counting children, so the tree can show an expand handle
 * before any child exists.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest;

import com.velnonex.ibis.server.unittest.model.UnitTestBreakPoint;
import com.velnonex.ibis.server.unittest.model.UnitTestStartPoint;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;

import javax.swing.tree.DefaultMutableTreeNode;

public class UnitTestsTestCasesTreeNode extends DefaultMutableTreeNode {

	/**
	 * Set once the lazy child build has run for this node and cleared again by removeAllChildren.
	 */
	private boolean areChildrenDefined = false;

	public UnitTestsTestCasesTreeNode(TestCaseInfo testCaseInfo) {
		super(testCaseInfo, true);
	}

	public UnitTestsTestCasesTreeNode(UnitTestStartPoint startPoint) {
		super(startPoint, false);
	}

	public UnitTestsTestCasesTreeNode(UnitTestBreakPoint breakPoint) {
		super(breakPoint, false);
	}

	public UnitTestsTestCasesTreeNode getTestCaseInfoNode() {
		if (isTestCaseInfoNode()) {
			return this;
		}

		// Goes up one level only, so this returns a test case node only when a point node sits
		// directly under one.
		return (UnitTestsTestCasesTreeNode) getParent();
	}

	public boolean isTestCaseInfoNode() {
		return getUserObject() instanceof TestCaseInfo;
	}

	public TestCaseInfo getTestCaseInfo() {
		if (isTestCaseInfoNode()) {
			return (TestCaseInfo) getUserObject();
		}
		// Recurses upward until a TestCaseInfo node is found, and returns null when the top is
		// reached without one, as for the root.
		if (getParent() != null) {
			return ((UnitTestsTestCasesTreeNode) getParent()).getTestCaseInfo();
		}

		return null;
	}

	public boolean isStartPointNode() {
		return getUserObject() instanceof UnitTestStartPoint;
	}

	/**
	 * The cast throws ClassCastException unless isStartPointNode holds; the same applies to
	 * getBreakPoint.
	 */
	public UnitTestStartPoint getStartPoint() {
		return ((UnitTestStartPoint) getUserObject());
	}

	public boolean isBreakPointNode() {
		return getUserObject() instanceof UnitTestBreakPoint;
	}

	public UnitTestBreakPoint getBreakPoint() {
		return ((UnitTestBreakPoint) getUserObject());
	}

	@Override
	public void removeAllChildren() {
		super.removeAllChildren();
		// Without this reset the next getChildCount would not rebuild, and the node would stay
		// empty.
		areChildrenDefined = false;
	}

	@Override
	public boolean isLeaf() {

		if (getUserObject() instanceof TestCaseInfo) {
			TestCaseInfo testCaseInfo = (TestCaseInfo) getUserObject();
			// The answer comes from the test case data, so no children have to be built to show
			// the expand handle.
			return !testCaseInfo.testCaseHasStartOrBreakpoints();
		}

		return super.isLeaf();

	}

	@Override
	public int getChildCount() {

		// The flag is set before building because DefaultMutableTreeNode.add calls getChildCount
		// itself. Setting it afterwards would recurse without end. An inaccessible test case still
		// sets the flag and keeps zero children.
		if (getUserObject() instanceof TestCaseInfo && !areChildrenDefined) {
			areChildrenDefined = true;
			TestCaseInfo testCaseInfo = (TestCaseInfo) getUserObject();
			if (testCaseInfo.isTestCaseAccessible()) {
				UnitTestTestCase testCase = testCaseInfo.getTestCase();

				// we ensure to add first Startpoint
				if (testCase.hasStartPoint()) {
					add(new UnitTestsTestCasesTreeNode(testCase.getStartPoint()));
				}

				if (testCase.hasBreakPoints()) {
					for (UnitTestBreakPoint breakPoint : testCase.getBreakPoints()) {
						add(new UnitTestsTestCasesTreeNode(breakPoint));
					}
				}
			}

		}

		// Counts whatever children were just built or added earlier.
		return super.getChildCount();
	}

	@Override
	public String toString() {
		if (isTestCaseInfoNode()) {
			UnitTestTestCase testCase = getTestCaseInfo().getTestCase();
			if (testCase != null) {
				return testCase.getName();
			}
		}

		if (isStartPointNode()) {
			// These fixed labels also serve as the node names that the transfer handler uses to
			// reselect nodes.
			return "Startpoint";
		}

		if (isBreakPointNode()) {
			return "Breakpoint";
		}

		if (isRoot()) {
			return "Root";
		}

		return super.toString();
	}

}
