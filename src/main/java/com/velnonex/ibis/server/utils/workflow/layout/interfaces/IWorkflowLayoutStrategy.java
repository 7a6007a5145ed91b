package com.velnonex.ibis.server.utils.workflow.layout.interfaces;

import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

/**
 * Callers supply the element, module and endloop lists through the setters, then call layout, then
 * read the results from the two getters. The layout to apply is picked by a String index, not an
 * enum.
 */
public interface IWorkflowLayoutStrategy {

	/**
	 * Rearrange the elements and modules in a layout specified by the layoutIndex
	 * @param layoutIndex Specifies the layout to use
	 * @throws VelnonexException
	 */
	void layout(String layoutIndex) throws VelnonexException;

	/**
	 * Returns the list of layouted elements. Only meaningful after calling layout first
	 * @return list containing the layouted elements
	 */
	List<WorkflowModuleData> getLayoutedWorkflowElementList();

	/**
	 * Returns the list of layouted modules. Only meaningful after calling layout first
	 * @return list containing the layouted modules
	 */
	List<WorkflowModuleData> getLayoutedWorkflowModuleList();

	/**
	 * Sets the list which contains the elements to layout
	 * @param elementList list which contains the elements to be layouted
	 */
	void setWorkflowElementListToLayout(List<WorkflowModuleData> elementList);

	/**
	 * Takes the list which contains the endloops and stores them for later purposes
	 * @param endloopList list which contains all endloops
	 */
	void setWorkflowEndloopList(List<WorkflowModuleData> endloopList);

	/**
	 * Sets the list which contains all the modules that will be laid out
	 * @param moduleList list which contains all the modules
	 */
	void setWorkflowModuleListToLayout(List<WorkflowModuleData> moduleList);

}
