/*
 * Supplies identity values only, and returns null for identity paths.
 */
package com.velnonex.ibis.utils.diff;

import java.util.List;

import org.dom4j.Element;

public class StepByStepIdentityGenerator implements IdentityGenerator {

	@Override
	public String getIdentityPath(Element element) {
		return null;
	}

	@Override
	public Object getIdentityValue(Element element) {
		String value = element.getQualifiedName();
		// Attach text node values for more encoding
		List<Element> children = element.elements();
		if (children.size() == 0) {
			// A leaf <a> x </a> gives "a|x", while an element with three child elements gives
			// "a|3".
			value += "|" + element.getTextTrim();
		} else {
			value += "|" + children.size();
		}
		return value;
	}

}
