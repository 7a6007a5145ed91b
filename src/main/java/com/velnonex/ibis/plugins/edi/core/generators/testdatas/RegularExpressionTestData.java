/*
 * Produces test data for "RX" elements as random printable ASCII characters, with the length taken
 * from the rule element.
 */
package com.velnonex.ibis.plugins.edi.core.generators.testdatas;

import com.velnonex.ibis.plugins.edi.core.generators.testdatas.edirule.RuleElement;

import org.apache.commons.lang3.RandomStringUtils;

public class RegularExpressionTestData implements TestData {

	private final RuleElement element;
	
	public RegularExpressionTestData(RuleElement element) {
		this.element = element;
	}

	@Override
	public String createTestData() {
		// Any printable ASCII character may appear, including the characters used as element or
		// segment delimiters.
		return RandomStringUtils.randomAscii(element.getMaxLength());
	}

}
