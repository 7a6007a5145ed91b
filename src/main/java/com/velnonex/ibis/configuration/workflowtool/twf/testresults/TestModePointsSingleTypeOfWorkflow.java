/*
 * Stores one kind of test-mode point for a single workflow as a map from source module ID to the
 * set of target module IDs, plus an optional condition handler per pair in a second map keyed by
 * "source>>>target". The getters return copies of the key and target sets, so callers iterating
 * them cannot change the stored map. addPoint always inserts a target and removePoint drops a
 * source once its last target is gone, so no empty set stays stored and isEmpty means no pairs
 * remain. Both maps are Hashtables, so null IDs or handlers are rejected with
 * NullPointerException.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.testresults;

import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class TestModePointsSingleTypeOfWorkflow {

	private Hashtable<String,HashSet<String>> workflowPoints = new Hashtable<>();

	private Hashtable<String, IBISPropertyHandler> conditions = new Hashtable<>();
	
	
	public TestModePointsSingleTypeOfWorkflow() {
		super();
	}
	

	public boolean isEmpty() {
		return ((workflowPoints == null) || (workflowPoints.isEmpty()));
	}

	public Set<String> getSourceModuleIDs() {
		return workflowPoints == null ? new HashSet<String>() : new HashSet<>(workflowPoints.keySet());
	}
	public Set<String> getTargetModuleIDs(final String sourceModuleID) {
		Set<String> result = null;
		if ((workflowPoints != null) && workflowPoints.containsKey(sourceModuleID)) {
			result = workflowPoints.get(sourceModuleID);
		}
		// An unknown source gives a fresh empty set, not null.
		return result == null ? new HashSet<String>() : new HashSet<>(result);
	}


	/**
	 * With a null source, every target set is searched: if "B" is stored under "A", then (null,
	 * "B") returns true. Otherwise only the named source's set is checked.
	 */
	public boolean existsPoint(final String sourceModuleId, final String targetModuleId) {
		if (sourceModuleId == null) {
			//no source given: search the target in all the workflow points

			Enumeration elements = workflowPoints.elements();
			while (elements.hasMoreElements()) {
				HashSet values = (HashSet)elements.nextElement();
				if ((values != null) && values.contains(targetModuleId)) {
					return true;
				}
			}
		}
		else {
			if (workflowPoints.containsKey(sourceModuleId)) {
				HashSet values = workflowPoints.get(sourceModuleId);
				return ((values != null) && values.contains(targetModuleId));
			}
		}

		return false;
	}

	public void addPoint(final String sourceModuleId, final String targetModuleId) {
		// Reuses the stored set when the source is known, otherwise starts a new one; adding a
		// target twice leaves the set unchanged.
		HashSet<String> values = !workflowPoints.containsKey(sourceModuleId) ? new HashSet<String>() : workflowPoints.get(sourceModuleId);

		values.add(targetModuleId);

		workflowPoints.put(sourceModuleId, values);
	}

	public HashSet<String> removePoints(final String sourceModuleId) {
		// Removes only the condition stored under the pair (source, "-1"); conditions saved under
		// specific targets of this source remain.
		removeCondition(sourceModuleId);
		return workflowPoints.remove(sourceModuleId);
	}

	public void removePoint(final String sourceModuleId, final String targetModuleId) {
		HashSet<String> values = workflowPoints.get(sourceModuleId);

		if (values != null) {
			// The pair's condition is removed even when the target is not in the set.
			removeCondition(sourceModuleId, targetModuleId);
			if (values.remove(targetModuleId)) {
				if (values.isEmpty()) {
					workflowPoints.remove(sourceModuleId);
				}
				else {
					workflowPoints.put(sourceModuleId, values);
				}
			}
		}
	}

	private String createConditionKey(final String sourceModuleId, final String targetModuleId) {
		// Example: ("A", "B") gives the key "A>>>B".
		return sourceModuleId + ">>>" + targetModuleId;
	}
	
	private void removeCondition(final String sourceModuleId) {
		conditions.remove(createConditionKey(sourceModuleId, "-1"));
	}

	private void removeCondition(final String sourceModuleId, final String targetModuleId) {
		conditions.remove(createConditionKey(sourceModuleId, targetModuleId));
	}
	
	public IBISPropertyHandler getCondition(final String sourceModuleId, final String targetModuleId) {
		return conditions.get(createConditionKey(sourceModuleId, targetModuleId));
	}
	
	public void setCondition(final String sourceModuleId, final String targetModuleId, final IBISPropertyHandler conditionHandler) {
		conditions.put(createConditionKey(sourceModuleId, targetModuleId), conditionHandler);
	}
}
