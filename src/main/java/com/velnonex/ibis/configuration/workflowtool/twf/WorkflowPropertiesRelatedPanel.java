package com.velnonex.ibis.configuration.workflowtool.twf;

import com.velnonex.ibis.utils.workflow.I_Workflow;

/**
 * Provides an interface for a panel that visualizes properties from the workflow.
 * Classes implementing this interface are usually included inside a 
 * WorkflowPropertiesRelatedToolPane.
 * 
 * @see WorkflowPropertiesRelatedToolPane
 *
 */
public interface WorkflowPropertiesRelatedPanel {
	
	/**
	 * assign the workflow and activate this panel again
	 */
	void setData(I_Workflow workflow);
	
	/**
	 * save any current state to the workflow
	 */
	void save();
	
	/**
	 * clear panel and disconnect workflow
	 */
	void clear();
}
