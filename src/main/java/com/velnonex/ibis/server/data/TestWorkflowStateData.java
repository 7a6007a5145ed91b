/*
 * Pairs the workflow under test with the user running the test, plus an optional contained test
 * workflow list of strings that is set after construction.
 */
package com.velnonex.ibis.server.data;

import java.util.Vector;

public class TestWorkflowStateData {

    private final String testUser;
    private final WorkflowData testWorkflowData;
    /**
     * Null until setContainedTestWorkflowList is called; the setter keeps the given Vector itself,
     * not a copy.
     */
    private Vector<String> containedTestWorkflowList = null;

    public TestWorkflowStateData(WorkflowData testWorkflowData, String testUser) {
        this.testWorkflowData = testWorkflowData;
        this.testUser = testUser;
    }

    public String getTestUser() {
        return testUser;
    }

    public WorkflowData getTestWorkflowData() {
        return testWorkflowData;
    }

    public void setContainedTestWorkflowList(Vector<String> containedTestWorkflowList) {
        this.containedTestWorkflowList = containedTestWorkflowList;
    }

    public Vector<String> getContainedTestWorkflowList() {
        return containedTestWorkflowList;
    }
}
