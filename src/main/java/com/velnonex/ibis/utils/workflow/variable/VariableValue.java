/*
 * Pairs a variable definition with its current property value, where the definition is fixed and
 * the value can be replaced; a serializable comparator orders such pairs by definition name,
 * ignoring case.
 */
package com.velnonex.ibis.utils.workflow.variable;

import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.io.Serializable;
import java.util.Comparator;

/**
 * wraps a variable-value
 */
public class VariableValue implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared instance; because the comparator is Serializable, collections sorted with it, such as
	 * a TreeSet, can be serialized.
	 */
	public static final Comparator<VariableValue> CASE_INSENSITIVE_ORDER = new VariableValueComparator();

	private final VariableDefinition variableDefinition;
	private IBISProperty value;

	public VariableValue (VariableDefinition variableDefinition, IBISProperty value) {
		this.variableDefinition = variableDefinition;
		this.value = value;
	}

	public IBISProperty getValue() {
		return value;
	}

	public void setValue(IBISProperty value) {
		this.value = value;
	}

	public VariableDefinition getVariableDefinition() {
		return variableDefinition;
	}

	public static class VariableValueComparator implements Comparator<VariableValue>, Serializable {

		private static final long serialVersionUID = 1L;

		public int compare (VariableValue v1, VariableValue v2) {
			// Compares names only, so "Count" and "count" tie at 0 and "a" sorts before "B"; a
			// null definition or null name throws.
			return String.CASE_INSENSITIVE_ORDER.compare(v1.getVariableDefinition().getName(), v2.getVariableDefinition().getName());
		}
	}

}
