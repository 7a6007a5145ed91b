package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendNodeStrategy;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Element;

/**
 * The {@link AppendNodeStrategy} implementation for a HandWEDi 
 * specific qualifier element. It appends nothing and returns {@code null}.
 */
public class AppendHWEDRuleQualifierElementStrategy implements AppendNodeStrategy {

	private Element ruleElement;

	public AppendHWEDRuleQualifierElementStrategy(Element ruleElement) {
		this.ruleElement = ruleElement;
	}
	
	@Override
	public Element apply(Element parentElement) throws VelnonexException {
		// Returning null makes appendElements skip this qualifier together with all of its
		// children, so callers must check for null.
		return null;
	}

}
