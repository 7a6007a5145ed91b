/*
 * Supplies random letters and digits as test data for a rule element, sized by the element's
 * maximum length.
 */
package com.velnonex.ibis.plugins.edi.core.generators.testdatas;

import com.velnonex.ibis.plugins.edi.core.generators.testdatas.edirule.RuleElement;

import org.apache.commons.lang3.RandomStringUtils;

public class AlphaNumericalTestData implements TestData {
	
	private RuleElement element;
	
	public AlphaNumericalTestData(RuleElement element) {
		this.element = element;
	}

	@Override
	public String createTestData() {
		// The result is exactly getMaxLength() characters long, so an element with max length 0
		// yields an empty string.
		return RandomStringUtils.randomAlphanumeric(this.element.getMaxLength());
	}

}
