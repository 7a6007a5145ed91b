/*
 * Declares the HL7 segment strategy as a plain subclass of the HWED segment strategy, with the
 * rule element and the name extractor forwarded unchanged.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hl7.russiandoll;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll.AppendHWEDRuleSegmentStrategy;

import org.dom4j.Element;

public class AppendHL7HWEDRuleSegmentStrategy extends AppendHWEDRuleSegmentStrategy {

	public AppendHL7HWEDRuleSegmentStrategy(Element ruleElement,
			RuleElementNameExtractor extractor) {
		super(ruleElement, extractor);
	}
	
}
