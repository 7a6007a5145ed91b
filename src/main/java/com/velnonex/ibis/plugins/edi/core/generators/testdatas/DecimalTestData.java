/*
 * Builds a random decimal number string whose total length, counting the separator, equals the
 * element's maximum length, with two digits after the point.
 */
package com.velnonex.ibis.plugins.edi.core.generators.testdatas;

import com.velnonex.ibis.plugins.edi.core.generators.testdatas.edirule.RuleElement;

import org.apache.commons.lang3.RandomStringUtils;

public class DecimalTestData implements TestData {

	private final RuleElement element;
	
	public DecimalTestData(RuleElement element) {
		this.element = element;
	}
	
	@Override
	public String createTestData() {
		// One character is kept back for the ".", so the digits plus separator fill the maximum
		// length exactly.
		String numeric = RandomStringUtils.randomNumeric(element.getMaxLength() - 1);
		return applyDecimalSeparator(numeric);
	}

	private String applyDecimalSeparator(String numeric) {
		final StringBuilder builder = new StringBuilder(numeric);
		// The point goes before the last two digits: max length 6 gives "12345", then "123.45";
		// max length 2 gives "7", and the clamp to 0 puts the point first, as ".7".
		builder.insert(Math.max(0, numeric.length() - 2), ".");
		return builder.toString();
	}

}
