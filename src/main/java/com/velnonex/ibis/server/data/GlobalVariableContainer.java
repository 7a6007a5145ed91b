package com.velnonex.ibis.server.data;

import com.velnonex.ibis.utils.workflow.variable.GlobalVariableDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GlobalVariableContainer class is the data container for the
 * Global Variables of the repository
 * 
 */
public class GlobalVariableContainer {
	
	/** globalVariableDataMap contains the global variable definitions keyed by their name */
	private final Map<String, GlobalVariableDefinition> globalVariableDataMap = new HashMap<String, GlobalVariableDefinition>();

	/**
	 * 
	 * @return a map of all global variables of the repository
	 */
	public Map<String, GlobalVariableDefinition> getGlobalVariableDataMap() {
		// Returns the live map, not a copy, so callers' changes alter this container.
		return globalVariableDataMap;
	}
	
	/**
	 * this method returns all global variable definitions as collection
	 * @return a collection containing all global variables
	 */
	public Collection<GlobalVariableDefinition> getGlobalVariables() {
		// A view of the map's values that follows later additions.
		return globalVariableDataMap.values();
	}
	
	/**
	 * this method adds a list of global variables to the internal global variable definition
	 * container
	 * @param globalVariableDefinitionList
	 */
	public void addGlobalVariables(List<GlobalVariableDefinition> globalVariableDefinitionList) {
		// A null or empty list is a no-op, and null entries are skipped.
		if ((globalVariableDefinitionList != null) && (globalVariableDefinitionList.size() > 0)) {
			for (GlobalVariableDefinition globalVariableDefinition:globalVariableDefinitionList) {
				if (globalVariableDefinition != null) {
					// Keyed by the variable's name, so a later definition with the same name
					// replaces the earlier one.
					globalVariableDataMap.put(globalVariableDefinition.getGlobalVariableName().toString(), globalVariableDefinition);
				}
			}
		}
	}
	
	public boolean isEmpty() {
		return globalVariableDataMap.isEmpty();
	}
}
