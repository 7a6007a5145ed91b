/*
 * Serves HandWEDi segment groups by inheriting the HWFPE Russian Doll segment group strategy as
 * is; the constructor passes the rule element and name extractor straight through and no method is
 * overridden.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwfpe.russiandoll.AppendHWFPERuleSegmentGroupStrategy;

import org.dom4j.Element;

/**
 * The append-segment-group-strategy for a HandWEDi 
 * specific rule segment group.
 */
public class AppendHWEDRuleSegmentGroupStrategy extends AppendHWFPERuleSegmentGroupStrategy{

	public AppendHWEDRuleSegmentGroupStrategy(Element ruleElement,
			RuleElementNameExtractor extractor) {
		super(ruleElement, extractor);
	}

}
