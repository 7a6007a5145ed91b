/*
 * Classifies rule elements by data kind; RuleElement maps type codes to these values, and
 * TestDataFactory picks a generator for each one.
 */
package com.velnonex.ibis.plugins.edi.core.generators.testdatas.edirule;

public enum RuleType {

	ALPHANUMERICAL,
	NUMERICAL,
	DECIMAL,
	BINARY,
	QUALIFIER_LIST,
	REGULAR_EXPRESSION;
	
}
