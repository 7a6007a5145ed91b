/*
 * Carries only a message with the number of sources found. RPST throws it before building
 * anything.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.exceptions;

/**
 * Thrown when the graph an RPST is built for has not exactly one source node.
 */
public class SourceNodeException extends Exception {

	public SourceNodeException(int count) {
		super("exactly one source node expected, but found " + count);
	}
}
