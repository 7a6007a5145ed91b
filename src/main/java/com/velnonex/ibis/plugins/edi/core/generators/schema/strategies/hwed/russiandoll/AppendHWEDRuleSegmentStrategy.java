/*
 * Inherits the HWFPE Russian Doll segment strategy without changes for HandWEDi segments, so both
 * produce identical schema fragments; only the constructor is declared here.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwfpe.russiandoll.AppendHWFPERuleSegmentStrategy;

import org.dom4j.Element;

/**
 * The append-segment-strategy for a HandWEDi 
 * specific rule segment.
 */
public class AppendHWEDRuleSegmentStrategy extends AppendHWFPERuleSegmentStrategy{

	public AppendHWEDRuleSegmentStrategy(Element ruleElement, RuleElementNameExtractor extractor) {
		super(ruleElement, extractor);
	}
	
}
