/*
 * Groups TestModePointsSingleTypeOfWorkflow stores by WorkflowIdentifier, creating one lazily on
 * the first addPoint for a workflow. Lookups, existence checks and removals for an unknown
 * workflow return null or false or do nothing. removePoint never drops a workflow's store, even
 * once it is empty, so getIdentifiersOfUsedWorkflows can list workflows that have no points left.
 * The condition methods delegate to the workflow's store, so that workflow must already have an
 * entry from addPoint.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.testresults;

import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.util.ArrayList;
import java.util.Hashtable;

public class TestModePointsSingleTypeOfWorkflows {

	private Hashtable<WorkflowIdentifier,TestModePointsSingleTypeOfWorkflow> points;
	
	
	public TestModePointsSingleTypeOfWorkflows() {
		super();
		
		points =  new Hashtable<WorkflowIdentifier,TestModePointsSingleTypeOfWorkflow>();
	}
	
	/**
	 * Returns a new list in the Hashtable's key order, which has no defined sequence; changing it
	 * does not affect this object.
	 */
	public ArrayList<WorkflowIdentifier> getIdentifiersOfUsedWorkflows() {
		final ArrayList<WorkflowIdentifier> result = new ArrayList<WorkflowIdentifier>();

		if ((points != null) && !points.isEmpty()) {
			result.addAll(points.keySet());
		}

		return result;
	}
	
	public boolean isEmpty() {
		return ((points == null) || (points.isEmpty()));
	}
	
	
	
	public TestModePointsSingleTypeOfWorkflow getWorkflowPoints(final WorkflowIdentifier workflowIdentifier) {
		// null for a workflow that has never had a point added.
		return points.containsKey(workflowIdentifier) ? points.get(workflowIdentifier) : null;
	}
	
	
	public boolean existsPoint(final WorkflowIdentifier workflowIdentifier, final String fromModuleId, final String toModuleId) {
		if (points.containsKey(workflowIdentifier)) {
			TestModePointsSingleTypeOfWorkflow workflowPoints = points.get(workflowIdentifier);
			return workflowPoints.existsPoint(fromModuleId, toModuleId);
		}
		
		return false;
	}
	
	/**
	 * The first point for a workflow creates and registers its store; later points reuse it.
	 */
	public void addPoint(final WorkflowIdentifier workflowIdentifier, final String fromModuleId, final String toModuleId) {
		TestModePointsSingleTypeOfWorkflow workflowPoints = null;
		
		if (!points.containsKey(workflowIdentifier)) {
			workflowPoints = new TestModePointsSingleTypeOfWorkflow();
			
			points.put(workflowIdentifier, workflowPoints);
		}
		else {
			workflowPoints = points.get(workflowIdentifier);
		}
		
		workflowPoints.addPoint(fromModuleId, toModuleId);
	}
	
	
	public void removePoint(final WorkflowIdentifier workflowIdentifier, final String fromModuleId, final String toModuleId) {
		if (points.containsKey(workflowIdentifier)) {
			TestModePointsSingleTypeOfWorkflow workflowPoints = points.get(workflowIdentifier);
			
			workflowPoints.removePoint(fromModuleId, toModuleId);
		}
	}

	/**
	 * Drops every workflow's store and, with it, their conditions.
	 */
	public void removeAll() {
		points.clear();
	}


	public IBISPropertyHandler getCondition(WorkflowIdentifier workflowIdentifier, String fromModuleId, String toModuleId) {
		// getWorkflowPoints returns null for an unknown workflow, and the call below needs a
		// store.
		final TestModePointsSingleTypeOfWorkflow workflowPoints = getWorkflowPoints(workflowIdentifier);
		return workflowPoints.getCondition(fromModuleId, toModuleId);
	}

	public void setCondition(WorkflowIdentifier workflowIdentifier, String fromModuleId, String toModuleId, final IBISPropertyHandler conditionHandler) {
		final TestModePointsSingleTypeOfWorkflow workflowPoints = getWorkflowPoints(workflowIdentifier);
		workflowPoints.setCondition(fromModuleId, toModuleId, conditionHandler);
	}
}
