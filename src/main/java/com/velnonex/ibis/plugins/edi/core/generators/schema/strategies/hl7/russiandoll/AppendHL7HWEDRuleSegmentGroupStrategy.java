/*
 * Declares the HL7 segment-group strategy as a plain subclass of the HWED segment-group strategy,
 * with the rule element and the name extractor forwarded unchanged.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hl7.russiandoll;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll.AppendHWEDRuleSegmentGroupStrategy;

import org.dom4j.Element;

public class AppendHL7HWEDRuleSegmentGroupStrategy extends AppendHWEDRuleSegmentGroupStrategy {
	
	public AppendHL7HWEDRuleSegmentGroupStrategy(Element ruleElement, RuleElementNameExtractor extractor) {
		super(ruleElement, extractor);
	}

}
