package com.velnonex.ibis.server.backup;

import java.util.HashSet;
import java.util.Set;

/**
 * A predicate that checks, whether a given object matches a selected process id.
 */
public class MatchSelectedProcessId implements SerializablePredicate {

	/**
	 * selectedIds are Longs
	 */
	private HashSet<Long> selectedIds;


	/**
	 * Construct instance
	 *
	 * @param selectedIds
	 *           selectedIds
	 */
	public MatchSelectedProcessId(Set<Long> selectedIds) {
		// A HashSet argument is kept as is, not copied, so later changes to it change what
		// matches. Other sets are copied.
		this.selectedIds = (selectedIds instanceof HashSet)
				? (HashSet<Long>) selectedIds
				: new HashSet<Long>(selectedIds);
	}

	/**
	 * Check if objects matches the id which is checked for.
	 *
	 * @param processId the id, must be a Long, or a String that can be transformed into a Long
	 */
	@Override
	public boolean evaluate(Object processId) {
		// Strings are parsed, so "42" matches 42L, and a non-numeric string throws
		// NumberFormatException. Other types such as Integer never match Long ids.
		if (processId instanceof String) {
			return selectedIds.contains(Long.valueOf(processId.toString()));
		}
		else {
			return selectedIds.contains(processId);
		}
	}
}
