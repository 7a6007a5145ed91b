/*
 * Holds the built-in schemas: a list with one SystemSchema built from the ISVariableTypes schema.
 * It is created once, when getInstance first touches the lazily initialized holder class.
 */
package com.velnonex.ibis.utils.workflow.schema;

import com.velnonex.ibis.utils.workflow.variable.ISVariableTypes;

import java.util.ArrayList;
import java.util.List;

public class SystemSchemas {
	
	private final List<SchemaWrapper> systemSchemas;

	private SystemSchemas() {
		this.systemSchemas = new ArrayList<SchemaWrapper>();
		this.systemSchemas.add(new SystemSchema(ISVariableTypes.getInstance().getSchema()));
	}

	/**
	 * Returns the shared list itself, so any change a caller makes is seen by every later caller.
	 */
	public List<SchemaWrapper> getSchemas() {
		return this.systemSchemas;
	}

	/**
	 * Singleton pattern
	 */
	public static SystemSchemas getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Singleton pattern
	 */
	private static class SingletonHolder {

		private static final SystemSchemas INSTANCE = new SystemSchemas();

		private SingletonHolder() {
		}
	}

}
