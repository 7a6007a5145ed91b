/*
 * Carries only a message with the number of sinks found. RPST throws it before building anything.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.exceptions;

/**
 * Thrown when the graph an RPST is built for has not exactly one sink node.
 */
public class SinkNodeException extends Exception {

	public SinkNodeException(int count) {
		super("exactly one sink node expected, but found " + count);
	}
}
