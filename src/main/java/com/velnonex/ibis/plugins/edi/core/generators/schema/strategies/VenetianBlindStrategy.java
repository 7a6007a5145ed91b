package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies;

/**
 * Adds access to the current rule element's name on top of the apply contract.
 */
public interface VenetianBlindStrategy extends AppendNodeStrategy {
	
	/**
	 * Gets the name of the current EDI rule element {@link Element}.
	 */
	public String getRuleElementName();
}
