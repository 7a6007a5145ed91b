package com.velnonex.ibis.configuration.workflowtool.unittest;

import com.velnonex.ibis.configuration.workflowtool.trees.FilterableTreeModel;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;

/**
 * The root node holds no test case info.
 */
public class UnitTestsTestCasesTreeModel extends FilterableTreeModel<UnitTestsTestCasesTreeNode> {

	public UnitTestsTestCasesTreeModel() {
		super(new UnitTestsTestCasesTreeNode((TestCaseInfo) null));
	}

	/**
	 * Creates a copy of the test case info with status New, or null if the node has no test case
	 * 
	 * @param node
	 * @return
	 */
	private TestCaseInfo createTestCaseInfoCopy(UnitTestsTestCasesTreeNode node) {
		TestCaseInfo testCaseInfo = node.getTestCaseInfo();
		UnitTestTestCase testCase = testCaseInfo.getTestCase();
		if (testCase == null) {
			return null;
		}
		UnitTestTestCase testCaseCopy = testCase.copy();

		// A new info with status New wraps the result of testCase.copy() and keeps the source's
		// workflow name.
		TestCaseInfo testCaseInfoCopy = new TestCaseInfo(TestCaseInfoStatus.New, testCase.getWorkflowName());
		testCaseInfoCopy.setTestCase(testCaseCopy);

		return testCaseInfoCopy;
	}

	public UnitTestsTestCasesTreeNode importNode(UnitTestsTestCasesTreeNode targetNode, UnitTestsTestCasesTreeNode nodeToImport, int idx) {
		UnitTestsTestCasesTreeNode newChild = null;

		// Only test case info nodes are imported, always as copies. Other node kinds return null.
		if (nodeToImport.isTestCaseInfoNode()) {
			TestCaseInfo testCaseInfo = createTestCaseInfoCopy(nodeToImport);
			newChild = new UnitTestsTestCasesTreeNode(testCaseInfo);
			// An index at or past the last child appends. For example, with 3 children, index 2
			// appends. Both paths fire a model event through insertNodeInto.
			if (isLastChildIndex(targetNode, idx)) {
				insertNodeInto(newChild, targetNode, targetNode.getChildCount());
			}
			else {
				insertNodeInto(newChild, targetNode, idx);
			}
		}

		return newChild;
	}

	private boolean isLastChildIndex(UnitTestsTestCasesTreeNode targetNode, int idx) {
		return (idx >= targetNode.getChildCount() - 1);
	}

	@Override
	protected Class<UnitTestsTestCasesTreeNode> getNodeClass() {
		return UnitTestsTestCasesTreeNode.class;
	}

}
