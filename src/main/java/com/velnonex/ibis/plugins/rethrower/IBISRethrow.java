/*
 * Runs as a plugin step that never completes normally. It reads the error key and error text from
 * the second property stream and raises them again as a VelnonexException. No output stream is
 * written.
 */
package com.velnonex.ibis.plugins.rethrower;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;

public class IBISRethrow implements I_IBISPluginInterface {
	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISRethrow.class);

    @Override
	public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages,
			OutputStream[] propertyOutputMessages)  throws VelnonexException {
		Tracer.debug("execute(inputMessages=..., propertyMessages=..., outputMessages=..., propertyOutputMessages=...)");
		// Index 1 of propertyMessages is read as the system properties, so the array needs at
		// least two entries.
		IBISPropertyHandler systemPropertyHandler = new IBISPropertyHandler(propertyMessages[1]);
		String errorKey = systemPropertyHandler.getProperty("ISErrorKey");
		String errorString = systemPropertyHandler.getProperty("ISErrorString");
		// When ISErrorKey is absent, the error text also serves as the key.
		if(errorKey==null) {
			errorKey = errorString;
		}
		throw new VelnonexException().createFromKeyAndMessageForLog(errorKey, errorString);
	}

}
