/*
 * Contract for one rule step: bound to a context, then executed per type.
 */
package com.velnonex.ibis.server.rules;

import org.dom4j.Element;

public interface RuleAction
{

	enum Type
	{
		VALIDATE, CHANGE, ADD, REMOVE
	}

	void setContext(Element base, Element definition);

	RuleActionResult execute(Type... types);

}
