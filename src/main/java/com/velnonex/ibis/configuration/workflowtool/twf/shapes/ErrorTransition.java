/*
 * Error transition line between two draw elements; it only passes source and target on to
 * BaseTransition.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;

public class ErrorTransition extends BaseTransition {

	public ErrorTransition(DrawElement source, DrawElement target) {
		super(source, target);
	}

}
