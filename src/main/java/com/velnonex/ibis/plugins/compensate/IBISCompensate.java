/*
 * The execute method ignores all four stream arrays, so no message or property leaves this step.
 * The tracer is one static logger shared by every instance of the class.
 */
package com.velnonex.ibis.plugins.compensate;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * IBISCompensate
 * <p>
 * Server-side part of the Compensate module; it only traces its execution.
 *
 */
public class IBISCompensate implements I_IBISPluginInterface {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISCompensate.class);

	public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException {
	    Tracer.log("execute");
	}
}
