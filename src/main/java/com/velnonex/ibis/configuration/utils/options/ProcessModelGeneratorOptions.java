package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.MapProperty;

/**
 * Holds the process model generator wizard's stored settings as one static option; no instances
 * are made.
 */
public final class ProcessModelGeneratorOptions {
	/**
	 * A private constructor stops instantiation; the class only carries a constant.
	 */
	private ProcessModelGeneratorOptions() {}

	/**
	 * Stored settings of the process model generator wizard
	 */
	public static final MapProperty WizardOptions = new MapProperty("ProcessModelGenerator.wizard");

}
