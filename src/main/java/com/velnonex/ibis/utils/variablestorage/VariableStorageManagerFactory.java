/*
 * Lazily builds one shared VariableStorageManager. It picks the cache-backed implementation when
 * the controller exists, and the local map-based one otherwise.
 */
package com.velnonex.ibis.utils.variablestorage;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * 
 * VariableStorageManagerFactory.
 * Creates proper instance of VariableStorageManager.
 *
 */
public class VariableStorageManagerFactory {

	private final static IBISTracer Tracer =
			IBISTracer.getTracer(VariableStorageManagerFactory.class);

	private static VariableStorageManager createNewInstance() {
		if (IBISController.isControllerCreated()) {
			Tracer.debug("CachedVariableStorageManager created");
			return new CachedVariableStorageManager();
		}

		Tracer.debug("LocalVariableStorageManager created");
		return new LocalVariableStorageManager();
	}

	/**
	 * The JVM initializes INSTANCE once, thread-safely, when getInstance first loads this holder,
	 * so the controller state at that moment fixes the choice.
	 */
	private static class SingletonHolder {
		private static final VariableStorageManager INSTANCE = createNewInstance();
	}

	public static VariableStorageManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

}
