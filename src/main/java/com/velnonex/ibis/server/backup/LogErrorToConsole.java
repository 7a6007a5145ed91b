/*
 * Writes the message to the tracer at info level, then throws it as a VelnonexException, so
 * callers never continue past the call.
 */
package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

public class LogErrorToConsole {
	private final static IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

	public static void logAndThrowException(String errorMessage)
			throws VelnonexException {
		Tracer.info(errorMessage);
		throw new VelnonexException(errorMessage);
	}
}
