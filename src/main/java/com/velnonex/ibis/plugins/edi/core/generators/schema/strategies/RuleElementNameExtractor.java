/*
 * Turns an EDI rule element into the name used when generating schema element references.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies;

import org.dom4j.Element;

public interface RuleElementNameExtractor {
	
	public String getRuleElementName(Element ruleElement);
}
