/*
 * Keeps the variable storages in an in-process map from storage name to variable map, so the
 * storages exist only inside this JVM.
 */
package com.velnonex.ibis.utils.variablestorage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Non-cached single-server version of VariableStorageManager.
 * Keeps the variable storages in a local synchronized map.
 *
 */
public class LocalVariableStorageManager
	extends AbstractVariableStorageManager {

	/**
	 * Only calls on this outer map are synchronized. The inner variable maps are whatever objects
	 * were passed to put.
	 */
	private final Map<String, Map<String, String>> variables =
			Collections.synchronizedMap(
				new HashMap<String, Map<String, String>>());

	@Override
	protected Map<String, String> get (String storageName) {
		return variables.get(storageName);

	}

	@Override
	protected boolean containsKey(String storageName) {
		return variables.containsKey(storageName);
	}

	@Override
	protected Map<String, String> remove(String storageName) {
		return variables.remove(storageName);
	}

	@Override
	protected Map<String, String> put(String storageName, Map<String, String> map) {
		return variables.put(storageName, map);
	}
}
