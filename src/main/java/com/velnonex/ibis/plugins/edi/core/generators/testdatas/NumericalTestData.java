/*
 * Produces a random string of digits only, as long as the element's maximum length, for "N"
 * elements.
 */
package com.velnonex.ibis.plugins.edi.core.generators.testdatas;

import com.velnonex.ibis.plugins.edi.core.generators.testdatas.edirule.RuleElement;

import org.apache.commons.lang3.RandomStringUtils;

public class NumericalTestData implements TestData {

	private final RuleElement element;
	
	public NumericalTestData(RuleElement element) {
		this.element = element;
	}
	
	@Override
	public String createTestData() {
		return RandomStringUtils.randomNumeric(element.getMaxLength());
	}

}
