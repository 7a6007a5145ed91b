/*
 * Gives the HL7 variant its own composite-element strategy type, which adds nothing to the HWED
 * strategy and passes the rule element and the name extractor straight through.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hl7.russiandoll;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll.AppendHWEDRuleCompositeElementStrategy;

import org.dom4j.Element;

public class AppendHL7HWEDRuleCompositeElementStrategy extends AppendHWEDRuleCompositeElementStrategy {

	public AppendHL7HWEDRuleCompositeElementStrategy(Element ruleElement,
			RuleElementNameExtractor extractor) {
		super(ruleElement, extractor);
	}
	
}
