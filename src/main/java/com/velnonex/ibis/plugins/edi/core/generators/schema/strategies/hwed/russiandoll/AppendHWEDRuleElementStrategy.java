/*
 * Maps HandWEDi rule elements onto the HWFPE Russian Doll element strategy without overriding
 * anything, so any change to that superclass changes the HandWEDi schema output as well.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwfpe.russiandoll.AppendHWFPERuleElementStrategy;

import org.dom4j.Element;

/**
 * The append-element-strategy for a HandWEDi 
 * specific rule element.
 */
public class AppendHWEDRuleElementStrategy extends AppendHWFPERuleElementStrategy{

	public AppendHWEDRuleElementStrategy(Element ruleElement, RuleElementNameExtractor extractor) {
		super(ruleElement, extractor);
	}
}
