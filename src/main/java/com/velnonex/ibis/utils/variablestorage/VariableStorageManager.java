package com.velnonex.ibis.utils.variablestorage;

/**
 *
 * VariableStorageManager interface.
 * 
 * Serves for dynamic creation of named variable storages and their variables.
 *
 */
public interface VariableStorageManager {

	/**
	 * Creates an empty variable storage with the given name
	 * @param storageName
	 * @return the storage name, or an empty String if the storage could not be created
	 */
	public String setVariableStorage(String storageName);

	/**
	 * Method to set a value for
	 * a defined variable at runtime
	 * @param storageName
	 * @param varName
	 * @param varValue
	 * @return the value set, or an empty String if the variable could not be set
	 */
	public String setVariable(String storageName,
							  String varName,
							  String varValue);

	/**
	 * Removes the variable storage with the given name
	 * together with all its variables
	 * @param storageName
	 */
	public void removeVariableStorage(String storageName);

	/**
	 * Returns the variable VALUE as a String from the given
	 * scope and with the name varName
	 * @param storageName
	 * @param varName
	 */
	public String getVariable(String storageName, String varName);
	
}
