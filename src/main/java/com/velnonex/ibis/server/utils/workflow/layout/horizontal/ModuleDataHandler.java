/*
 * Indexes three lists of workflow module data (elements, end loops and modules) by module ID and
 * resolves an ID against them. All three setters must run before getModuleData or any isX check,
 * because each map stays null until its setter builds it. Only the two list getters tolerate an
 * unset map.
 */
package com.velnonex.ibis.server.utils.workflow.layout.horizontal;

import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ModuleDataHandler {

	private Hashtable<String, WorkflowModuleData> fWorkflowElementList = null;
	private Hashtable<String, WorkflowModuleData> fEndloopList = null;
	private Hashtable<String, WorkflowModuleData> fWorkflowModuleList = null;

	public ModuleDataHandler() {

	}

	public WorkflowModuleData getModuleData(String UUID)
			throws VelnonexException {

		// End loops are checked first, then elements, then modules, so an ID present in more than
		// one map resolves to the earliest of these.
		if (isEndloopID(UUID)) {
			return fEndloopList.get(UUID);
		} else if (isWorkflowElement(UUID)) {
			return fWorkflowElementList.get(UUID);
		} else if (isWorkflowModule(UUID)) {
			return fWorkflowModuleList.get(UUID);
		} else {
			throw new VelnonexException("ModuleData for ID ["
					+ UUID + "] not found!");
		}
	}
	
	private Hashtable<String, WorkflowModuleData>
		getModuleDataIndexedByID(List<WorkflowModuleData> moduleDataList) {
		// Hashtable rejects null keys and values, so a null module ID throws NullPointerException;
		// a repeated ID keeps the last entry in the list.
		Hashtable<String, WorkflowModuleData> dataTable = new Hashtable<String, WorkflowModuleData>();
		for (WorkflowModuleData data:moduleDataList) {
			dataTable.put(data.getModuleId(), data);
		}
		return dataTable;
	}

	public List<WorkflowModuleData> getWorkflowElementList() {

		if (fWorkflowElementList == null) {
			return new Vector<WorkflowModuleData>(0);
		}

		// Returns a new Vector copy, so callers can change it without touching the index; its
		// order follows Hashtable iteration, not the order passed to the setter.
		Collection<WorkflowModuleData> values = fWorkflowElementList.values();
		return new Vector<WorkflowModuleData>(values);
	}

	public List<WorkflowModuleData> getWorkflowModuleList() {
		if (fWorkflowModuleList == null) {
			return new Vector<WorkflowModuleData>(0);
		}
		Collection<WorkflowModuleData> values = fWorkflowModuleList.values();
		return new Vector<WorkflowModuleData>(values);
	}

	public boolean isEndloopID(String UUID) {
		return fEndloopList.containsKey(UUID);
	}

	public boolean isWorkflowElement(String UUID) {
		return fWorkflowElementList.containsKey(UUID);
	}

	public boolean isWorkflowModule(String UUID) {
		return fWorkflowModuleList.containsKey(UUID);
	}

	public void reset() {

	}

	public void setWorkflowElementList(List<WorkflowModuleData> elementList) {
		fWorkflowElementList = getModuleDataIndexedByID(elementList);
	}

	public void setWorkflowEndloopList(List<WorkflowModuleData> endLoopList) {
		fEndloopList = getModuleDataIndexedByID(endLoopList);
	}

	public void setWorkflowModuleList(List<WorkflowModuleData> workflowModuleList) {
		fWorkflowModuleList = getModuleDataIndexedByID(workflowModuleList);
	}
}
