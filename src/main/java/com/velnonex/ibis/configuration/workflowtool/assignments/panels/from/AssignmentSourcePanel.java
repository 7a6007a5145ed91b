package com.velnonex.ibis.configuration.workflowtool.assignments.panels.from;

import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AssignmentSourceOrTargetPanel;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;

/**
 * Panels for the "from" side of an assignment. They show existing From data and build new From
 * data from their current GUI settings.
 */
public interface AssignmentSourcePanel extends AssignmentSourceOrTargetPanel {

	I_SingleAssignment.From.Type getFromType();

	void showData(I_SingleAssignment.From fromData);

	/**
	 * 
	 * @return the current data according to the GUI settings of the panel
	 */
	I_SingleAssignment.From getCurrentFromData();

	/**
	 * called if the target property category has been changed
	 */
	void targetPropertyCategoryChanged(String propertyCategory);
}
