/*
 * Group subtype that reports type code 3; RuleHandler.parseComposite fills it with elements only.
 */
package com.velnonex.ibis.plugins.edi.rule;

public class Composite extends Group {


	public int getType() {
		return 3;
	}


}
