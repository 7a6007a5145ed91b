/*
 * Generates test data for "B" elements, taking its length from the element's maximum length, as
 * one of the TestDataFactory strategies.
 */
package com.velnonex.ibis.plugins.edi.core.generators.testdatas;

import com.velnonex.ibis.plugins.edi.core.generators.testdatas.edirule.RuleElement;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Test data for "B" elements, made of alphanumeric ASCII characters.
 */
public class BinaryTestData implements TestData {

	private final RuleElement element;
	
	public BinaryTestData(RuleElement element) {
		this.element = element;
	}
	
	@Override
	public String createTestData() {
		// This draws from the same letter-and-digit pool as AlphaNumericalTestData, so the two
		// output types differ only by which rule type selects them.
		return RandomStringUtils.randomAlphanumeric(element.getMaxLength());
	}

}
