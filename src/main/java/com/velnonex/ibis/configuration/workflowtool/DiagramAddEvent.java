package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.utils.workflow.I_Workflow;

/**
 *
 * payload for a ObservationManager event that a diagram was added
 *
 */
public class DiagramAddEvent {

	private String userGroup;
	private I_Workflow workflow;

	/**
	 * Both values are stored as given; nulls are not rejected here.
	 */
	public DiagramAddEvent(String aUserGroup, I_Workflow aWorkflow) {
		userGroup = aUserGroup;
		workflow = aWorkflow;
	}
	/**
	 * @return the userGroup
	 */
	public String getUserGroup() {
		return userGroup;
	}
	/**
	 * @return the workflow
	 */
	public I_Workflow getWorkflow() {
		return workflow;
	}

}
