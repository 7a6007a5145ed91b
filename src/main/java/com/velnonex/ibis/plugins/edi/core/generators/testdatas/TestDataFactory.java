/*
 * Chooses a generator for a rule element by its type, runs it, and returns the generated string.
 */
package com.velnonex.ibis.plugins.edi.core.generators.testdatas;

import com.velnonex.ibis.plugins.edi.core.generators.testdatas.edirule.RuleElement;
import com.velnonex.ibis.plugins.edi.core.generators.testdatas.edirule.RuleType;
import com.velnonex.ibis.utils.VelnonexException;

public class TestDataFactory {

	public static String createTestData(final RuleElement element) throws VelnonexException {
		final TestData data = getTestDataStrategy(element);
		return data.createTestData();
	}
	
	/**
	 * A new strategy is built for each call, so none of them is shared between elements; any
	 * exception from element.getType(), such as for a blank type, passes straight through.
	 */
	private static TestData getTestDataStrategy(final RuleElement element) throws VelnonexException {
		final RuleType elementType = element.getType();
		if (elementType == RuleType.ALPHANUMERICAL) {
			return new AlphaNumericalTestData(element);
		} else if (elementType == RuleType.NUMERICAL) {
			return new NumericalTestData(element);
		} else if (elementType == RuleType.DECIMAL) {
			return new DecimalTestData(element);
		} else if (elementType == RuleType.BINARY) {
			return new BinaryTestData(element);
		} else if (elementType == RuleType.REGULAR_EXPRESSION) {
			return new RegularExpressionTestData(element);
		}
		// Reached for QUALIFIER_LIST, which RuleElement returns for "QL" but which has no
		// generator branch here, so such elements stop generation with this exception.
		throw new VelnonexException("Unsupported rule element type [" + elementType + "]!");
	}
	
}
