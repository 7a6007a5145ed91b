/*
 * Immutable, serializable pair of a field name and a sort direction, fixed at construction.
 */
package com.velnonex.ibis.server.task;

import java.io.Serializable;

/**
 * Sorts tasks by one field, ascending or descending.
 */
public class Sorting implements Serializable {

	/**
	 * Kept exactly as given; nothing here checks that it names a real field.
	 */
	private final String fieldName;
	private final boolean ascending;

	public Sorting(String fieldName, boolean ascending) {
		this.fieldName = fieldName;
		this.ascending = ascending;
	}

	public String getFieldName() {
		return this.fieldName;
	}

	public boolean isAscending() {
		return this.ascending;
	}
}
