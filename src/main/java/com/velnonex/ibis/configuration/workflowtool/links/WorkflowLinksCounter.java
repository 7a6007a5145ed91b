/*
 * Tallies links per workflow type and then classifies the tally. The incrementFor overloads unpack
 * containers into single entries, counting WorkflowLinkData by its workflow type and LinkData by
 * its target workflow type, and every path ends in increment. isEmpty, isSingleLink and
 * isMultipleLink each inspect the whole map, so all counting must be finished before asking.
 */
package com.velnonex.ibis.configuration.workflowtool.links;

import java.util.Hashtable;
import java.util.Iterator;

public class WorkflowLinksCounter {

	/**
	 * Per-type counts; stays null until the first increment, which is why every reader checks for
	 * null.
	 */
	private Hashtable<String, Integer> counts = null;

	/**
	 * Null containers and containers reporting no links add nothing.
	 */
	public void incrementFor(WorkflowLinkDataContainer wfLinkDataContainer) {
		if (wfLinkDataContainer != null && wfLinkDataContainer.hasWorkflowLinks()) {
			for (WorkflowLinkData data : wfLinkDataContainer.getWorkflowLinkDataIterator()) {
				incrementFor(data);
			}
		}
	}

	public void incrementFor(WorkflowLinkData wfLinkData) {
		if (wfLinkData != null) {
			increment(wfLinkData.getWorkflowType());
		}
	}

	public void incrementFor(LinkDataContainer wfLinkDataContainer) {
		if (wfLinkDataContainer != null && wfLinkDataContainer.hasLinkDatas()) {
			for (LinkData linkData : wfLinkDataContainer.getLinkDatas()) {
				incrementFor(linkData);
			}
		}
	}

	public void incrementFor(LinkData linkData) {
		if (linkData != null) {
			increment(linkData.getTargetWorkflowType());
		}
	}

	/**
	 * A missing type starts at 0 and is then raised by 1, so every stored count is at least 1.
	 * Hashtable rejects a null key with NullPointerException, so workflowType must not be null.
	 */
	public void increment(String workflowType) {
		if (counts == null) {
			counts = new Hashtable<String, Integer>();
		}

		if (!counts.containsKey(workflowType)) {
			counts.put(workflowType, 0);
		}

		int value = counts.get(workflowType).intValue();
		counts.put(workflowType, ++value);
	}

	public boolean isEmpty() {
		//only return true if linksCounter has no counts or all counts are 0
		if (counts == null || counts.isEmpty()) {
			return true;
		} else {
			Iterator<String> it = counts.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (getValue(key) > 0) return false;
			}
		}
		return true;
	}

	/**
	 * An absent type reads as 0 rather than failing.
	 */
	private int getValue(String workflowType) {
		return (counts != null && counts.containsKey(workflowType)) ? counts.get(workflowType).intValue() : 0;
	}

	/**
	 * Example: counts {A=1} give true for A; {A=2} give false; {A=1, B=1} give false because B is
	 * above 0.
	 */
	public boolean isSingleLink(String workflowType) {
		//only return true if linksCounter has a single count of given workflowtype and no other workflowtype has count > 0
		if (counts == null || counts.isEmpty()) {
			return false;
		} else {
			Iterator<String> it = counts.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (key.equals(workflowType)) {
					if (getValue(key) != 1) return false;
				} else {
					if (getValue(key) > 0) return false;
				}
			}
		}
		return true;
	}

	/**
	 * Example: counts {A=3} give true for A; {A=1} give false, and so do {A=3, B=1}.
	 */
	public boolean isMultipleLink(String workflowType) {
		//only return true if linksCounter has more than one count of given workflowtype and no other workflowtype has count > 0
		if (counts == null || counts.isEmpty()) {
			return false;
		} else {
			Iterator<String> it = counts.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (key.equals(workflowType)) {
					if (getValue(key) <= 1) return false;
				} else {
					if (getValue(key) > 0) return false;
				}
			}
		}
		return true;
	}

}
