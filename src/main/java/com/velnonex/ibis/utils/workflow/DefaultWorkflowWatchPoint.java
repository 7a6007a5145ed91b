/*
 * Holds a watch point's id and the two module ids it spans, from and to, which the constructor
 * sets and the setters can change; DefaultWorkflowLink creates these in addWatchPoint.
 */
package com.velnonex.ibis.utils.workflow;

public class DefaultWorkflowWatchPoint extends DefaultWorkflowObject implements I_WorkflowWatchPoint {

	private static final long serialVersionUID = 1L;

    protected String myFrom;
    protected String myTo;


    public DefaultWorkflowWatchPoint(String id, String from, String to) {
        super(id);
        this.myFrom = from;
        this.myTo = to;
    }

    public void setFrom(String moduleId) {
        this.myFrom = moduleId;
    }

    public String getFrom() {
        return this.myFrom;
    }

    public void setTo(String moduleId) {
        this.myTo = moduleId;
    }

    public String getTo() {
        return this.myTo;
    }

}
