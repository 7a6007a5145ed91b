/*
 * Gives HandWEDi composite elements the same Russian Doll schema output as the HWFPE composite
 * element strategy, adding no behaviour of its own.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwfpe.russiandoll.AppendHWFPERuleCompositeElementStrategy;

import org.dom4j.Element;

/**
 * This class implements the append-composite-element-strategy for HandWEDi.
 */
public class AppendHWEDRuleCompositeElementStrategy extends AppendHWFPERuleCompositeElementStrategy{

	public AppendHWEDRuleCompositeElementStrategy(Element ruleElement,
			RuleElementNameExtractor extractor) {
		// No HandWEDi-specific state is kept; all work is left to the superclass.
		super(ruleElement, extractor);
	}

}
