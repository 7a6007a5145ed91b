/*
 * A BaseTransition for scope connections that reports itself as not shapeable and otherwise keeps
 * the inherited behaviour.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.BaseTransition;

/**
 * Transition class for connections of a scope.
 */
public class ScopeTransition extends BaseTransition {

	public ScopeTransition(DrawElement source, DrawElement target) {
		super(source, target);
	}

	@Override
	public boolean isShapeable() {
		return false;
	}

}
