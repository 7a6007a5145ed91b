package com.velnonex.ibis.configuration.workflowtool.assignments.panels.to;

import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AssignmentSourceOrTargetPanel;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;

/**
 * Contract for panels that edit the target ("To") side of an assignment. Each implementation
 * handles one To.Type, and its data passes in through showData and back out through
 * getCurrentToData.
 */
public interface AssignmentTargetPanel extends AssignmentSourceOrTargetPanel {
	
	/**
	 * 
	 * @return the type of this panel
	 */
	public I_SingleAssignment.To.Type getToType();
	
	/**
	 * will be called when showing this panel. Values from the underlying
	 * {@link I_SingleAssignment.To} should be shown by this panel
	 * @param to
	 */
	public void showData(I_SingleAssignment.To to);
	
	/**
	 * will be called when the user switches panels (from this panel to another one),
	 * in order to get the currently chosen options. Must create a {@link I_SingleAssignment.To} which
	 * works with the currently chosen paramenters and return this object.
	 * 
	 * @return the {@link I_SingleAssignment.To} as chosen by the currently chosen parameters
	 */
	public I_SingleAssignment.To getCurrentToData();
	

}
